/*
 * Keeps a Compose focus flag in step with real focus and, while the field holds focus, reports the
 * vertical position held in the shared IntRef.
 */
package brinolin

import androidx.compose.ui.focus.FocusState

import com.belrirel.tokenizer.views.compose.writeHasFocus

internal class FocusChangeHandler(
    private val onFocusChanged: ((Int) -> Unit)?,
    private val positionRef: kotlin.jvm.internal.Ref.IntRef,
    private val hasFocusState: androidx.compose.runtime.MutableState<Boolean>
) : Function1<FocusState, Unit> {
    override fun invoke(focusState: FocusState) {
        writeHasFocus(hasFocusState, focusState.hasFocus)
        if (focusState.hasFocus) {
            // Fires on every focus event where hasFocus is true, not just on gaining focus; the
            // value is 0 until something writes the ref.
            onFocusChanged?.invoke(positionRef.element)
        }
    }
}
