/*
 * Chooses the trailing content of a text field. A card-number field that is told to show its icon
 * draws the brand image stored in tokenCollect. Any other case falls back to the caller's
 * composable. The brand is read when composed, so the image reflects whatever brand was stored
 * last.
 */
package brinolin

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.belrirel.tokenizer.TokenCollect
import com.belrirel.tokenizer.views.models.TextInputType

internal class TrailingIconContent(
    private val inputType: TextInputType,
    private val showIcon: Boolean,
    private val tokenCollect: TokenCollect,
    private val trailingIcon: (@Composable () -> Unit)?
) {
    @Composable
    operator fun invoke() {
        when {
            // Both conditions are needed: a card field with showIcon false, or any other input
            // type, takes the else branch.
            inputType == TextInputType.CARD_NUMBER && showIcon -> {
                Image(
                    painter = painterResource(id = tokenCollect.brandAttributes.resId),
                    contentDescription = "",
                    modifier = Modifier
                        .padding(end = 8.dp),
                )
            }
            else -> {
                // When no trailing icon is given, nothing is drawn.
                trailingIcon?.invoke()
            }
        }
    }
}
