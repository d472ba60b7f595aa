/*
 * Writes the top edge of the laid-out node, in root pixels cut to an Int, into the shared IntRef.
 */
package brinolin

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot

internal class PositionCapture(
    private val positionRef: kotlin.jvm.internal.Ref.IntRef
) : Function1<LayoutCoordinates, Unit> {
    override fun invoke(coordinates: LayoutCoordinates) {
        positionRef.element = coordinates.positionInRoot().y.toInt()
    }
}
