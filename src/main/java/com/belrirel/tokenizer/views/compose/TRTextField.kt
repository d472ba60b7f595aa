/*
 * Provides a secure Compose text field. The public TRTextField keeps the typed text, the focus
 * flag, the field's on-screen top edge and the current error lines in remembered state. It passes
 * them, along with value and focus handlers, to TextFieldContent, and then invokes the result.
 * Each keystroke goes to ValueChangeHandler, which is given tokenCollect, the field name and the
 * text state. Each FieldState it reports passes through onStateChanged, which rebuilds the error
 * lines before forwarding the state. The internal overload draws the Material TextField, choosing
 * the visual transformation from the input type and listing the errors underneath.
 */
package com.belrirel.tokenizer.views.compose

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import brinolin.FocusChangeHandler
import brinolin.PositionCapture
import brinolin.TextFieldContent
import brinolin.TrailingIconContent
import brinolin.ValueChangeHandler
import com.belrirel.tokenizer.TokenCollect
import com.belrirel.tokenizer.views.models.FieldState
import com.belrirel.tokenizer.views.models.RegexRuleValidation
import com.belrirel.tokenizer.views.models.TextInputType
import kotlin.jvm.internal.Ref
import offsetmapping.MaskVisualTransformation
import offsetmapping.SimpleOffsetMapping
import util.formatDate

internal fun readText(state: MutableState<String>): String = state.value

internal fun writeText(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun readTouched(state: MutableState<Boolean>): Boolean = state.value

internal fun writeHasFocus(state: MutableState<Boolean>, hasFocus: Boolean) {
    state.value = hasFocus
}

/**
 * True only for an optional field that has no text: (false, "") gives true, (true, "") gives
 * false, and (false, "1") gives false.
 */
internal fun isNotRequiredButIsEmpty(required: Boolean, text: String): Boolean =
    !required && text.isEmpty()

/**
 * Shows an expiration date as formatDate gives it, "1225" as "12/25".
 */
private val ExpirationDateTransformation = VisualTransformation { text ->
    val formatted = formatDate(text.text)
    // Only the display changes; the field's text keeps what was typed. The offset mapping keeps
    // the cursor on the same digit, so offset 2 in "1225" maps to 3 in "12/25".
    TransformedText(AnnotatedString(formatted), SimpleOffsetMapping(text.text, formatted))
}

/**
 * A secure input field: what is typed is checked and stored in [tokenCollect] under [fieldName],
 * as TREditText does, and [onStateChange] gets each new FieldState. [hint] shows while the field
 * is empty. [onFocusChanged] gets the field's top edge in the root whenever it gains focus.
 */
@Composable
fun TRTextField(
    tokenCollect: TokenCollect,
    fieldName: String,
    textInputType: TextInputType,
    modifier: Modifier = Modifier,
    hint: String = "",
    regexRules: List<RegexRuleValidation>? = null,
    isRequired: Boolean = false,
    minLength: Int? = null,
    maxLength: Int? = null,
    enableTokenization: Boolean = true,
    volatileField: Boolean = false,
    showBrand: Boolean = false,
    onStateChange: ((FieldState) -> Unit)? = null,
    onFocusChanged: ((Int) -> Unit)? = null
) {
    // Remembered, so the text survives recomposition. It is the value the TextField below
    // displays.
    val text = remember { mutableStateOf("") }
    val hasFocus = remember { mutableStateOf(false) }
    // A plain mutable int rather than Compose state, so writing it does not cause a recomposition.
    // The same instance is given to both the focus modifier and the positioning modifier below.
    val position = remember { Ref.IntRef() }
    // A delegated state, so assigning new errors recomposes the field and redraws the error lines.
    var errors by remember { mutableStateOf(emptyList<String>()) }
    // A valid state clears the errors. An invalid state keeps only the failed rule results that
    // have a message, so one failing rule "Letters only" plus one passing rule gives ["Letters
    // only"]. An invalid state with no failed rule, such as text shorter than minLength, yields no
    // errors, so the field is not drawn in the error style.
    val onStateChanged: (FieldState) -> Unit = { state ->
        errors = if (state.isValid) emptyList() else
            state.regexRuleValidationResult.filterNot { it.isValid }.mapNotNull { it.errorMessage }
        onStateChange?.invoke(state)
    }
    // The arguments follow the internal overload's parameter order. It is enabled and not
    // read-only, has no label or leading icon, and uses the hint as a placeholder that appears
    // only when the hint is non-empty. It is focusable, and the brand icon is shown only when
    // showBrand is set on a card number field.
    TextFieldContent(
        tokenCollect,
        modifier.onFocusChanged(FocusChangeHandler(onFocusChanged, position, hasFocus))
            .onGloballyPositioned(PositionCapture(position)),
        readText(text),
        minLength,
        maxLength,
        ValueChangeHandler(minLength, maxLength, textInputType, regexRules, tokenCollect, isRequired,
            onStateChanged, fieldName, enableTokenization, volatileField, text, hasFocus),
        true,
        false,
        LocalTextStyle.current,
        null,
        { Text(hint) },
        null,
        { TrailingIconContent(textInputType, showBrand, tokenCollect, null)() },
        isRequired,
        hint.isNotEmpty(),
        textInputType == TextInputType.PASSWORD || textInputType == TextInputType.CVV,
        true,
        showBrand && textInputType == TextInputType.CARD_NUMBER,
        textInputType,
        KeyboardOptions(keyboardType = when (textInputType) {
            // An expiration date is typed as plain digits, and ExpirationDateTransformation adds
            // the slash on screen. CVV uses NumberPassword so the keyboard offers digits while
            // input stays hidden.
            TextInputType.CARD_NUMBER, TextInputType.EXPIRATION_DATE -> KeyboardType.Number
            TextInputType.CVV -> KeyboardType.NumberPassword
            TextInputType.PASSWORD -> KeyboardType.Password
            else -> KeyboardType.Text
        }),
        KeyboardActions.Default,
        readTouched(hasFocus),
        if (textInputType == TextInputType.MULTILINE_TEXT) Int.MAX_VALUE else 1,
        remember { MutableInteractionSource() },
        TextFieldDefaults.TextFieldShape,
        TextFieldDefaults.textFieldColors(),
        {},
        errors
    )()
}

/**
 * Draws the field as a Material TextField: a card number through its brand's mask, an expiration
 * date as MM/YY, a password hidden, and below it each error it is given.
 */
@Composable
internal fun TRTextField(
    tokenCollect: TokenCollect,
    modifier: Modifier,
    text: String,
    minLength: Int?,
    maxLength: Int?,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    readOnly: Boolean,
    textStyle: TextStyle,
    label: (@Composable () -> Unit)?,
    placeholder: (@Composable () -> Unit)?,
    leadingIcon: (@Composable () -> Unit)?,
    trailingIcon: (@Composable () -> Unit)?,
    isRequired: Boolean,
    showHint: Boolean,
    isPassword: Boolean,
    isFocusable: Boolean,
    hasTrailingIcon: Boolean,
    inputType: TextInputType,
    keyboardOptions: KeyboardOptions,
    keyboardActions: KeyboardActions,
    isTouched: Boolean,
    maxLines: Int,
    interactionSource: MutableInteractionSource,
    shape: Shape,
    colors: TextFieldColors,
    onClick: (Any) -> Unit,
    errors: List<String>
) {
    // The Column stacks the error lines directly beneath the field.
    Column {
        // placeholder and trailingIcon are passed as null unless their flags are set. isError
        // follows the error list alone.
        TextField(
            value = text,
            onValueChange = onValueChange,
            modifier = modifier.focusProperties { canFocus = isFocusable },
            enabled = enabled,
            readOnly = readOnly,
            textStyle = textStyle,
            label = label,
            placeholder = placeholder.takeIf { showHint },
            leadingIcon = leadingIcon,
            trailingIcon = trailingIcon.takeIf { hasTrailingIcon },
            isError = errors.isNotEmpty(),
            visualTransformation = when {
                // Checked first, so a CVV, which the public overload marks as a password, is
                // dotted rather than masked.
                isPassword -> PasswordVisualTransformation()
                // The mask is read from tokenCollect on each recomposition. With "#### ######
                // #####", the digits "371449635398431" show as "3714 496353 98431".
                inputType == TextInputType.CARD_NUMBER ->
                    MaskVisualTransformation(tokenCollect.brandAttributes.mask)
                inputType == TextInputType.EXPIRATION_DATE -> ExpirationDateTransformation
                else -> VisualTransformation.None
            },
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = maxLines == 1,
            maxLines = maxLines,
            interactionSource = interactionSource,
            shape = shape,
            colors = colors
        )
        // One caption line is drawn per error, in the theme's error colour.
        errors.forEach { Text(it, color = MaterialTheme.colors.error, style = MaterialTheme.typography.caption) }
    }
}
