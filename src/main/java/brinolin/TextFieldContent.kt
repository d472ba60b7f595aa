/*
 * Captures every argument of one TRTextField call and replays them when invoked in composition.
 * The arguments run from the token collector and text through keyboard settings, styling, the
 * click handler and the error list. This lets an editable field be passed on as a value and drawn
 * later. It keeps no state of its own; each value is fixed at construction.
 */
package brinolin

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle

import com.belrirel.tokenizer.TokenCollect
import com.belrirel.tokenizer.views.compose.TRTextField
import com.belrirel.tokenizer.views.models.TextInputType

/**
 * minLength, maxLength and the four composable slots may be null and are forwarded as they are;
 * this class checks none of them.
 */
internal class TextFieldContent(
    private val tokenCollect: TokenCollect,
    private val modifier: Modifier,
    private val text: String,
    private val minLength: Int?,
    private val maxLength: Int?,
    private val onValueChange: (String) -> Unit,
    private val enabled: Boolean,
    private val readOnly: Boolean,
    private val textStyle: TextStyle,
    private val label: (@Composable () -> Unit)?,
    private val placeholder: (@Composable () -> Unit)?,
    private val leadingIcon: (@Composable () -> Unit)?,
    private val trailingIconSlot: (@Composable () -> Unit)?,
    private val isRequired: Boolean,
    private val showHint: Boolean,
    private val isPassword: Boolean,
    private val isFocusable: Boolean,
    private val hasTrailingIcon: Boolean,
    private val inputType: TextInputType,
    private val keyboardOptions: KeyboardOptions,
    private val keyboardActions: KeyboardActions,
    private val isTouched: Boolean,
    private val maxLines: Int,
    private val interactionSource: MutableInteractionSource,
    private val shape: Shape,
    private val colors: TextFieldColors,
    private val onClick: (Any) -> Unit,
    private val errors: List<String>
) {
    @Composable
    operator fun invoke() {
        // The call is positional, so this order must match TRTextField's parameters exactly. The
        // same-typed runs, such as the Booleans isRequired through hasTrailingIcon, the two Int?
        // lengths and the four slot lambdas, would accept a swap without a compile error.
        TRTextField(
            tokenCollect,
            modifier,
            text,
            minLength,
            maxLength,
            onValueChange,
            enabled,
            readOnly,
            textStyle,
            label,
            placeholder,
            leadingIcon,
            trailingIconSlot,
            isRequired,
            showHint,
            isPassword,
            isFocusable,
            hasTrailingIcon,
            inputType,
            keyboardOptions,
            keyboardActions,
            isTouched,
            maxLines,
            interactionSource,
            shape,
            colors,
            onClick,
            errors
        )
    }
}
