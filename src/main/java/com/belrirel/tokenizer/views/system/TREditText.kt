package com.belrirel.tokenizer.views.system

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.EditText
import androidx.annotation.ColorInt
import androidx.annotation.StyleRes
import androidx.core.content.ContextCompat
import com.belrirel.tokenizer.R
import com.belrirel.tokenizer.TokenCollect
import com.belrirel.tokenizer.views.models.BrandAttributes
import com.belrirel.tokenizer.views.models.ChecksumAlgorithm
import com.belrirel.tokenizer.views.models.FieldState
import com.belrirel.tokenizer.views.models.OnFieldStateChangeListener
import com.belrirel.tokenizer.views.models.RegexRuleValidation
import com.belrirel.tokenizer.views.models.RegexRuleValidationResult
import com.belrirel.tokenizer.views.models.TextInputType
import com.belrirel.tokenizer.views.models.Value
import com.google.android.material.textfield.TextInputEditText
import ui.input.TextInputContainer
import util.formatDate
import util.isValidLuhn

class TREditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextInputContainer(context, attrs, defStyleAttr) {

    /**
     * Field name associated with this view, it can be a constant or random string
     */
    private var fieldName: String = ""

    /**
     * OnFieldStateChangeListener to send data to parent and the developer can receive them
     */
    private var onFieldStateChangeListener: OnFieldStateChangeListener? = null

    /**
     * This controls if this field must show the brand image
     */
    private var showBrand: Boolean = false

    /**
     * This controls if this field must build the object for the tokenization
     */
    private var enableTokenization: Boolean = true

    /**
     * Max length for this field
     */
    private var maxLength: Int = Int.MAX_VALUE

    /**
     * Min length for this field
     */
    private var minLength: Int = 0

    /**
     * Masked text before the last change, used to place the cursor
     */
    private var previousMaskedText: String = ""

    /**
     * Field has focus
     */
    private var hasFocus: Boolean = false

    /**
     * Error to be sent to the view
     */
    private var fieldError: String? = null

    /**
     * Marks the collected value as volatile
     */
    private var volatileField: Boolean = false

    /**
     * This controls if this field must be required to continue tokenization process
     */
    private var isRequired: Boolean = false

    /**
     * TokenCollect instance that receives the collected values
     */
    private var tokenCollect: TokenCollect? = null

    /**
     * Input type of this field, it decides how the text is formatted and validated:
     *          [TextInputType.CARD_NUMBER] masked text and brand detection
     *          [TextInputType.EXPIRATION_DATE] masked text and validation
     *          [TextInputType.CVV] length taken from the brand
     *          [TextInputType.NONE] a simple TextField
     */
    private var textInputType: TextInputType = TextInputType.NONE

    /**
     * Regex rules required to validate a text field
     */
    private var regexRules: List<RegexRuleValidation>? = null

    /**
     * Flag to indicate we are editing the text edit field
     */
    private var isUpdating = false

    /**
     * Since we transform the text we need to use a watcher on the child view to send
     */
    private val textWatcher = object : TextWatcher {
        // Only user edits are recorded. Programmatic rewrites happen while isUpdating is true and
        // must not overwrite the pre-edit text that calculateCursorPosition compares against.
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            if (!isUpdating)
                previousMaskedText = s.toString()
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Intentionally left blank
        }

        override fun afterTextChanged(s: Editable?) {
            // This runs before the isUpdating check, so any text change, including clearText(),
            // throws until setTokenCollect() has been called.
            if (tokenCollect == null)
                throw IllegalStateException("TokenCollect instance not set. Call setTokenCollect() first.")
            if (isUpdating)
                return

            when (textInputType) {
                TextInputType.CARD_NUMBER -> validateCardText(s)
                TextInputType.EXPIRATION_DATE -> validateExpirationDateText(s)
                else -> validateText(s)
            }

            // Brand may have changed, so refresh the length limits
            tokenCollect?.let{ updateMaxMinLength(it) }
        }
    }

    init {
        context.getStyledAttributes(
            attrs,
            R.styleable.TREditText
        ) {
            getString(R.styleable.TREditText_fieldName)?.let {
                fieldName = it
            }
            // Apply custom attributes
            setGravity(getInt(R.styleable.TREditText_android_gravity, DEFAULT_GRAVITY))
            setTextAppearance(getResourceId(R.styleable.TREditText_textAppearance, 0))
            setTextSize(getDimension(R.styleable.TREditText_textSize, view.textSize))
            setTextColor(getColor(R.styleable.TREditText_textColor, Color.BLACK))
            getFontOrNull(R.styleable.TREditText_fontFamily)?.let { setTypeface(it) }
            setTypeface(getTypeface(), getInt(R.styleable.TREditText_android_textStyle, Typeface.NORMAL))
            setInputType(getInt(R.styleable.TREditText_android_inputType, InputType.TYPE_CLASS_TEXT))
            setSingleLine(getBoolean(R.styleable.TREditText_singleLine, false))
            setHint(getString(R.styleable.TREditText_hint))
            setHintTextColor(getColor(R.styleable.TREditText_hintTextColor, Color.GRAY))
            maxLength = getInt(R.styleable.TREditText_maxLength, Int.MAX_VALUE)
            minLength = getInt(R.styleable.TREditText_minLength, 0)
            volatileField = getBoolean(R.styleable.TREditText_volatileField, false)
            enableTokenization = getBoolean(R.styleable.TREditText_enableTokenization, true)
            setEnabled(getBoolean(R.styleable.TREditText_enabled, true))
            showBrand = getBoolean(R.styleable.TREditText_showBrand, false)
            isRequired = getBoolean(R.styleable.TREditText_isRequired, false)
            // The XML enum value is matched by ordinal, so reordering TextInputType entries
            // changes what existing layouts mean. Unknown values fall back to NONE.
            textInputType = TextInputType.entries.firstOrNull { it.ordinal == getInt(
                R.styleable.TREditText_textInputType, 0) } ?: TextInputType.NONE
            // The input type derived from textInputType replaces the one read from
            // android:inputType.
            setInputType(getInputTypeDefault())
            getFloatOrNull(R.styleable.TREditText_letterSpacing)?.let { setLetterSpacing(it) }
            // Focus changes alone send no state; hasFocus is only reported with the next text
            // change.
            view.setOnFocusChangeListener { _, hasFocus ->
                this@TREditText.hasFocus = hasFocus
            }
        }

        view.addTextChangedListener(textWatcher)
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
    }

    /**
     * Set Listener to inform whit an object to the rest of the app
     */
    fun setOnFieldStateChangeListener(onFieldStateChangeListener: OnFieldStateChangeListener?) {
        this.onFieldStateChangeListener = onFieldStateChangeListener
    }

    /**
     * Set the TokenCollect instance that receives the collected values
     */
    fun setTokenCollect(tokenCollect: TokenCollect) {
        // This must be set before any text change. The brand image and length limits start from
        // the brand currently on tokenCollect.
        this.tokenCollect = tokenCollect
        setBrandImage(tokenCollect.brandAttributes.resId)
        updateMaxMinLength(tokenCollect)
    }

    /**
     * Set selection for the EditText
     */
    fun setSelection(index: Int) {
        (view as EditText).setSelection(index)
    }

    /**
     * Set selection range for the EditText
     */
    fun setSelection(start: Int, stop: Int) {
        (view as EditText).setSelection(start, stop)
    }

    /**
     * Set the field name
     */
    fun setFieldName(name: String) {
        this.fieldName = name
    }

    /**
     * Set Regex pattern to be used and validate it when view must show text typed
     */
    fun setRegexPattern(regexRuleValidation: List<RegexRuleValidation>) {
        this.regexRules = regexRuleValidation
    }

    /**
     * Set input type, use it if you dont want to use XML param
     */
    fun setTextInputType(textInputType: TextInputType) {
        // The keyboard input type chosen at construction is kept. The new type takes effect on the
        // next text change.
        this.textInputType = textInputType
    }

    /**
     * Indicate an error to the EditText
     */
    fun setError(message: String) {
        // Shown only when a later validation finds the field invalid.
        this.fieldError = message
    }

    /**
     * Only stored. No filter is applied until updateMaxMinLength runs on setTokenCollect() or the
     * next text change.
     */
    fun setMaxLength(textMaxLength: Int) {
        this.maxLength = textMaxLength
    }

    fun setMinLength(textMinLength: Int) {
        this.minLength = textMinLength
    }

    fun setGravity(gravity: Int) {
        view.gravity = gravity
    }

    fun setHint(text: CharSequence?) {
        view.hint = text
    }

    fun setTextColor(@ColorInt color: Int) {
        view.setTextColor(color)
    }

    fun getTypeface(): Typeface? {
        return view.typeface
    }

    fun setTypeface(typeface: Typeface) {
        view.typeface = typeface
    }

    fun setTypeface(tf: Typeface?, style: Int) {
        setTypeface(when (style) {
            Typeface.NORMAL, Typeface.BOLD, Typeface.ITALIC, Typeface.BOLD_ITALIC -> Typeface.create(tf, style)
            else -> Typeface.DEFAULT_BOLD // Default to bold if invalid style
        })
    }

    fun setInputType(inputType: Int) {
        // TextView.setInputType switches password variations to a monospace typeface, so the
        // current one is put back.
        val currentTypeface = view.typeface  // Save current typeface
        view.inputType = inputType
        view.typeface = currentTypeface  // Restore typeface after inputType change
    }

    fun setSingleLine(singleLine: Boolean) {
        view.isSingleLine = singleLine
    }

    fun setTextAppearance(@StyleRes styleId: Int) {
        // The single-argument overload exists from API 23 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setTextAppearance(styleId)
        } else {
            view.setTextAppearance(context, styleId)
        }
    }

    fun setTextSize(size: Float) {
        // Pixel units match getDimension, which returns pixels.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }

    fun setHintTextColor(@ColorInt color: Int) {
        view.setHintTextColor(color)
    }

    fun setLetterSpacing(spacing: Float) {
        view.letterSpacing = spacing
    }

    fun clearText() {
        view.text = ""
    }

    /**
     * Create the TextInputEditText Element from AttributeSet
     */
    override fun createChildView(attrs: AttributeSet?, defStyleAttr: Int): TextInputEditText {
        return TextInputEditText(context, attrs, defStyleAttr)
    }

    /**
     * Validation process for values, general behavior for non custom views, se the [validateCardText]
     * and [validateExpirationDateText] for the specific methods for that field types
     */
    private fun validateText(text: Editable?) {
        val textValue = text?.toString() ?: ""
        isUpdating = true

        val regexValidationsResult = getRegexValidationsResult(textValue)
        // For plain text this counts every character, not just digits.
        val totalDigits = textValue.length
        // Valid when every regex rule passes and the required/min length rules hold
        val isValidField = regexValidationsResult.firstOrNull {
            !it.isValid
        } == null && (fieldNotRequiredButIsEmpty(textValue)
                || fieldNotRequiredHasDataAndMinLengthValid(textValue)
                || fieldRequiredHasDataAndMinLengthValid(textValue)
                )

        val fieldState = FieldState.TextField(
            contentLength = totalDigits,
            hasFocus = hasFocus,
            isEmpty = textValue.isBlank(),
            isValid = isValidField,
            regexRuleValidationResult = regexValidationsResult,
            textInputType = textInputType
        )

        // Display error message if invalid
        if (fieldError != null)
            if (!fieldState.isValid)
                view.error = fieldError

        // The listener is told before collectText stores the value, so a listener reading
        // listValueData at this point still sees the previous entry.
        updateField(fieldState)
        collectText(textValue, fieldState)
        isUpdating = false
    }

    private fun fieldNotRequiredButIsEmpty(textValue: String) =
        !isRequired && textValue.isEmpty()

    private fun fieldNotRequiredHasDataAndMinLengthValid(textValue: String) =
        !isRequired && textValue.isNotEmpty() && textValue.length >= minLength

    private fun fieldRequiredHasDataAndMinLengthValid(textValue: String) =
        isRequired && textValue.isNotEmpty() && textValue.length >= minLength

    /**
     * Validation process for card number values, it checks:
     *              the mask is valid
     *              the value is valid by using regex
     */
    private fun validateCardText(text: Editable?) {
        // Spaces and any other non-digits are dropped before brand detection and validation.
        val rawCardNumber = text?.filter { it.isDigit() }?.toString() ?: ""
        isUpdating = true
        // The detected brand is written to the shared TokenCollect before the mask is read, so the
        // mask always matches these digits.
        val brandAttr: BrandAttributes = BrandAttributes.getBrand(rawCardNumber)
        tokenCollect?.brandAttributes = brandAttr
        val finalMask = tokenCollect?.brandAttributes?.mask ?: ""

        // Apply the mask
        val formattedNumber = applyCardNumberFormat(rawCardNumber, finalMask)
        // The cursor position must be read before the view text is replaced, because
        // selectionStart still reflects the user's edit at this point.
        val cursorPosition = calculateCursorPosition(formattedNumber)
        // Setting the text re-enters afterTextChanged; isUpdating makes that pass return early.
        // The LengthFilter also applies here, so masked text longer than maxLength is cut.
        view.text = formattedNumber

        // Move cursor properly after applying the mask
        (view as EditText).setSelection(cursorPosition)
        val regexValidationsResult = getRegexValidationsResult(rawCardNumber)
        val finalTextDigits = formattedNumber.filter { it.isDigit() }
        val totalDigits = finalTextDigits.length

        // Validate using Luhn algorithm
        val isValidField = regexValidationsResult.firstOrNull {
            !it.isValid
        } == null
                && (tokenCollect?.brandAttributes?.algorithm == ChecksumAlgorithm.LUHN
                        && isValidLuhn(rawCardNumber)
                        || tokenCollect?.brandAttributes?.algorithm == ChecksumAlgorithm.NONE
                        )
                && (!isRequired || isRequired && rawCardNumber.isNotEmpty())
                && tokenCollect?.brandAttributes != BrandAttributes.UNKNOWN
                || !isRequired && rawCardNumber.isEmpty()

        val fieldState = FieldState.CardNumber(
            bin = BrandAttributes.getBin(brandAttr, rawCardNumber),
            last = rawCardNumber.takeLast(4),
            contentLength = totalDigits,
            hasFocus = hasFocus,
            isEmpty = formattedNumber.isBlank(),
            isValid = isValidField,
            regexRuleValidationResult = regexValidationsResult,
            cardBrand = brandAttr.name,
            textInputType = textInputType
        )

        // Display error message if invalid, otherwise clear it and show the brand image
        if (fieldError != null && !fieldState.isValid)
            view.error = fieldError
        else {
            view.error = null
            setBrandImage(brandAttr.resId)
        }

        updateField(fieldState)
        collectText(rawCardNumber, fieldState)
        isUpdating = false
    }

    /**
     * Check if value must show brand image or not
     */
    private fun setBrandImage(drawable: Int) {
        if (showBrand)
        // Show brandImage
            ContextCompat.getDrawable(view.context, drawable)
                .also {
                    view.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        null,
                        null,
                        it,
                        null
                    )
                    view.invalidate()
                    view.requestLayout()
                }
    }

    /**
     * Validation process for expiration date values, it checks:
     *              the mask is valid
     *              the value is valid by using regex
     */
    private fun validateExpirationDateText(text: Editable?) {
        val digitsOnly = text?.filter(Char::isDigit)?.toString() ?: ""
        isUpdating = true
        val stringBuilder = StringBuilder()
        // The slash goes in only when a third digit follows. "1" → "1", "12" → "12", "123" →
        // "12/3", "1234" → "12/34".
        digitsOnly.forEachIndexed { index, char ->
            stringBuilder.append(char)
            // Add "/" after the first two digits if there are more than 2 numbers
            if (index == 1 && index != digitsOnly.lastIndex) stringBuilder.append("/")
        }

        val formattedText = stringBuilder.toString()
        val cursorPosition = calculateCursorPosition(digitsOnly, formattedText, view.selectionStart)

        view.text = formattedText

        // Move cursor properly after adding "/"
        (view as EditText).setSelection(cursorPosition)
        // Rules run on formatDate's output, not on the displayed text, so patterns must match that
        // form.
        val regexValidationsResult = getRegexValidationsResult(formatDate(digitsOnly))
        val finalTextDigits = formattedText.filter { it.isDigit() }
        val totalDigits = finalTextDigits.length

        // Validate using regex, an empty value is accepted when the field is not required
        val isValidField = (regexValidationsResult.firstOrNull {
            !it.isValid
        } == null
                || !isRequired && digitsOnly.isEmpty())
                && (!isRequired || isRequired && digitsOnly.isNotEmpty())

        val fieldState = FieldState.TextField(
            contentLength = totalDigits,
            hasFocus = hasFocus,
            isEmpty = formattedText.isBlank(),
            isValid = isValidField,
            regexRuleValidationResult = regexValidationsResult,
            textInputType = textInputType
        )

        // Display error message if invalid
        if (fieldError != null) {
            if (!fieldState.isValid)
                view.error = fieldError
        }

        updateField(fieldState)
        collectText(digitsOnly, fieldState)
        isUpdating = false
    }

    /**
     * Get list of regex error objects to be sent to client
     *
     * @param cleanedText Text to validate
     * @return list of regex error messages with associated status
     */
    private fun getRegexValidationsResult(cleanedText: String): List<RegexRuleValidationResult> {
        val regexRulesResult = mutableListOf<RegexRuleValidationResult>()
        regexRules?.let { rules ->
            for (regexRule in rules)
                regexRulesResult.add(
                    RegexRuleValidationResult(
                        tokenCollect?.validateTextWithRegex(cleanedText, regexRule.pattern) ?: false,
                        regexRule.errorMessage
                    )
                )
        }
        return regexRulesResult
    }

    /**
     * Redirect text and update the listValue as we receive changes from the system
     * and also send the state information
     */
    private fun collectText(originalText: String, fieldState: FieldState) {
        // Nothing is stored when listValueData is null. Entries are keyed by fieldName, so fields
        // sharing a name, including the default "", overwrite each other.
        tokenCollect?.listValueData?.let { valueField ->
            // Ensure expiration date is properly formatted
            val formattedText = if (textInputType == TextInputType.EXPIRATION_DATE) {
                formatDate(originalText)
            } else {
                originalText
            }

            // Card number and CVV are always tokenized
            val enableTokenizationField = if (textInputType == TextInputType.CARD_NUMBER ||
                textInputType == TextInputType.CVV) true else enableTokenization
            valueField[fieldName] = Value(
                text = formattedText,
                regexRulesValidation = regexRules,
                fieldState = fieldState,
                enableTokenization = enableTokenizationField,
                volatile = volatileField
            )
        }
    }

    private fun updateField(state: FieldState) {
        onFieldStateChangeListener?.onStateChange(state)
    }

    /**
     * Update max and min length after some validations
     */
    private fun updateMaxMinLength(tokenCollect: TokenCollect) {
        maxLength = when (textInputType) {
            TextInputType.CARD_NUMBER -> {
                // The longest digit count plus the spaces in the mask. For example, 16 digits with
                // mask "#### #### #### ####" gives 16 + 3 = 19. Only ' ' separators are counted.
                tokenCollect.brandAttributes.rangeNumber.max() + tokenCollect.brandAttributes.mask.count { it == ' ' }
            }
        TextInputType.EXPIRATION_DATE -> {
            // Two month digits, the slash and up to four more digits give 7 characters.
            7
        }
        TextInputType.CVV -> {
            // Update Min and Max length with the values from the rangeCVV
            tokenCollect.brandAttributes.rangeCVV.max()
        }
        else -> {
            // NONE and PASSWORD keep the configured or XML maxLength.
            maxLength
            }
        }
        minLength = when (textInputType) {
            TextInputType.CVV -> {
                tokenCollect.brandAttributes.rangeCVV.min()
            }
            else -> {
                minLength
            }
        }
        // This replaces every filter on the child view with this single length filter.
        val inputFilter = InputFilter.LengthFilter(maxLength)
        view.filters = arrayOf(inputFilter)
    }

    /**
     * Get value for specific input types
     * @return input type accuracy for the view
     */
    private fun getInputTypeDefault() : Int {
        return when (textInputType) {
            TextInputType.CARD_NUMBER, TextInputType.EXPIRATION_DATE -> InputType.TYPE_CLASS_NUMBER
            TextInputType.CVV -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            TextInputType.PASSWORD -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            TextInputType.NONE, TextInputType.TEXT -> InputType.TYPE_CLASS_TEXT
            TextInputType.MULTILINE_TEXT -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
    }

    /**
     * Apply the card number format into masked text
     *
     * @param digits Non masked text
     * @param mask Brand mask format
     * @return Masked text
     */
    private fun applyCardNumberFormat(digits: String, mask: String): String {
        val result = StringBuilder()
        var digitIndex = 0

        for (char in mask) {
            // Stopping here keeps a separator from trailing the last digit. Digits beyond the
            // mask's '#' slots are dropped, and an empty mask gives "".
            if (digitIndex >= digits.length) break

            if (char == '#') {
                // Insert digit
                result.append(digits[digitIndex])
                digitIndex++
            } else {
                // Insert separator
                result.append(char)
            }
        }

        return result.toString().trim()
    }

    /**
     * Calculate the cursor position for masked text, so we put it where it should be
     *
     * @param maskedText Masked text
     * @return Cursor position
     */
    private fun calculateCursorPosition(maskedText: String): Int {
        var cursorPosition = view.selectionStart
        var typeCharacter = 1
        // Adding text: if the character before the cursor in the new masked text is a space, step
        // past it. For example, "4111" plus "1" displays "4111 1", so the cursor goes from 5 to 6.
        // Removing text: deleting the last "1" of "4111 1" leaves the cursor on the old space at
        // 5, so it moves back to 4. The first character typed never shifts the cursor.
        val shouldMoveCursor = if (previousMaskedText.length <= maskedText.length) {
            // Adding characters, move forward
            previousMaskedText.length > 0
                    && cursorPosition > 0
                    && maskedText[cursorPosition - 1] == ' '
        } else {
            typeCharacter = -1
            // Removing characters, move backward
            previousMaskedText.length > 0
                    && cursorPosition > 0
                    && previousMaskedText[cursorPosition - 1] == ' '
        }

        if (shouldMoveCursor) {
            cursorPosition += typeCharacter
        }

        return cursorPosition
    }

    /**
     * Calculate the cursor position for expiration dates, so we put it where it should be
     *
     * @param originalText Non masked text
     * @param formattedText Masked text
     * @param cursorPosition Current cursor position
     * @return New int cursor position
     */
    private fun calculateCursorPosition(originalText: String,
                                        formattedText: String,
                                        cursorPosition: Int) =
     ((if (originalText.length > 2 && cursorPosition > 2) cursorPosition + 1 else cursorPosition)
                .coerceIn(0, formattedText.length))
}
