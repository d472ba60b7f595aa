/*
 * A stateless text-layout callback that discards every result passed to it.
 */
package brinolin

import androidx.compose.ui.text.TextLayoutResult

internal object TextLayoutIgnorer : Function1<TextLayoutResult, Unit> {
    override fun invoke(layoutResult: TextLayoutResult) {}
}
