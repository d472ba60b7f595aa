/*
 * Handles each edit of a tokenized text field. It strips characters the input type forbids and
 * drops edits longer than the brand cap or maxLength. If the edit is kept, it stores the text,
 * runs every regex rule, builds a FieldState, reports it and records it under key in
 * tokenCollect.listValueData. The TokenCollect is shared: a card-number handler writes the
 * detected brand into it, and CVV handlers read that brand back for their length limits.
 */
package brinolin

import com.belrirel.tokenizer.TokenCollect
import com.belrirel.tokenizer.views.compose.isNotRequiredButIsEmpty
import com.belrirel.tokenizer.views.compose.readText
import com.belrirel.tokenizer.views.compose.readTouched
import com.belrirel.tokenizer.views.compose.writeText
import com.belrirel.tokenizer.views.models.BrandAttributes
import com.belrirel.tokenizer.views.models.ChecksumAlgorithm
import com.belrirel.tokenizer.views.models.FieldState
import com.belrirel.tokenizer.views.models.RegexRuleValidation
import com.belrirel.tokenizer.views.models.RegexRuleValidationResult
import com.belrirel.tokenizer.views.models.TextInputType
import com.belrirel.tokenizer.views.models.Value
import util.formatDate
import util.isValidLuhn

internal class ValueChangeHandler(
    private val minLength: Int?,
    private val maxLength: Int?,
    private val inputType: TextInputType,
    private val rules: List<RegexRuleValidation>?,
    private val tokenCollect: TokenCollect,
    private val required: Boolean,
    private val onStateChanged: ((FieldState) -> Unit)?,
    private val key: String,
    private val isSensitive: Boolean,
    private val isEnabled: Boolean,
    private val valueState: androidx.compose.runtime.MutableState<String>,
    private val touchedState: androidx.compose.runtime.MutableState<Boolean>
) : Function1<String, Unit> {
    override fun invoke(newValue: String) {
        // Text types keep every character; expiration dates keep digits and slashes; all other
        // types keep digits only. For example, "12/3a" becomes "12/3", and "4111 1111" becomes
        // "41111111".
        val cleanedInput = newValue
            .let { input ->
                when (inputType) {
                    TextInputType.TEXT, TextInputType.MULTILINE_TEXT -> input
                    TextInputType.EXPIRATION_DATE -> input.filter { it.isDigit() || it == '/' }
                    else -> input.filter { it.isDigit() }
                }
            }
        // As in TREditText, a card number takes no digit past its brand's longest, and a CVV none
        // past the longest CVV of the brand that the card field detected last. Shorter input is
        // taken; below minLength, or a CVV below its brand's shortest, it is invalid unless empty.
        val brandMaxLength = when (inputType) {
            // The cap comes from the brand getBrand picks for the digits typed so far, so it can
            // change as the prefix grows.
            TextInputType.CARD_NUMBER -> BrandAttributes.getBrand(cleanedInput).rangeNumber.max()
            TextInputType.CVV -> tokenCollect.brandAttributes.rangeCVV.max()
            else -> Int.MAX_VALUE
        }
        // A CVV ignores minLength and uses the stored brand's shortest CVV. Other types use 0 when
        // minLength is null, so any length passes. Only the non-card state below uses this value.
        val shortest = if (inputType == TextInputType.CVV) tokenCollect.brandAttributes.rangeCVV.min() else minLength ?: 0
        // If either check fails, the edit is dropped: valueState is not written and no state is
        // reported. For example, with a brand whose CVV range tops out at 3, an edit to "1234"
        // leaves valueState at "123".
        if (cleanedInput.length <= brandMaxLength) {
            // maxLength is compared with the raw newValue, not the filtered text. With maxLength
            // 5, "12 34" passes on its five characters, although only four digits are kept.
            if (maxLength == null || newValue.length <= maxLength) {
                writeText(valueState, cleanedInput)

                // The brand and every later read use the text stored in valueState, not newValue.
                val brand = BrandAttributes.getBrand(readText(valueState))
                val ruleResults = mutableListOf<RegexRuleValidationResult>()
                // Each rule adds one result with its error message, in rule order. A null rule
                // list leaves the results empty, which the checks below treat as all rules
                // passing.
                rules?.forEach {
                    ruleResults.add(RegexRuleValidationResult(
                        if (inputType == TextInputType.EXPIRATION_DATE) {
                            // Expiration dates are checked in formatDate's form, the same form
                            // that is stored in listValueData below.
                            tokenCollect.validateTextWithRegex(formatDate(readText(valueState)), it.pattern)
                        } else {
                            tokenCollect.validateTextWithRegex(readText(valueState), it.pattern)
                        }, it.errorMessage))
                }
                val state = when (inputType) {
                    TextInputType.CARD_NUMBER -> {
                        // This must be stored before the validity expression, because that
                        // expression reads tokenCollect.brandAttributes rather than the local
                        // brand.
                        tokenCollect.brandAttributes = brand
                        // takeLast(4) returns the whole text when it is shorter, so a three-digit
                        // entry reports all three digits as its last four.
                        FieldState.CardNumber(
                            BrandAttributes.getBin(brand, readText(valueState)),
                            readText(valueState).takeLast(4),
                            brand.name,
                            readText(valueState).length,
                            readTouched(touchedState),
                            readText(valueState).isEmpty(),
                            // Valid when all rules pass, the checksum holds, a required field is filled and the brand is known; an empty optional field is always valid
                            ruleResults.firstOrNull { !it.isValid } == null && (tokenCollect.brandAttributes.algorithm == ChecksumAlgorithm.LUHN && isValidLuhn(readText(valueState)) || tokenCollect.brandAttributes.algorithm == ChecksumAlgorithm.NONE) && (!required || (required && readText(valueState).isNotEmpty())) && tokenCollect.brandAttributes != BrandAttributes.UNKNOWN || isNotRequiredButIsEmpty(required, readText(valueState)),
                            ruleResults,
                            inputType)
                    }
                    else -> {
                        // Example: if the field is required, has no rules and minLength is 3, then
                        // "" and "ab" are invalid and "abc" is valid. If it is optional and a rule
                        // fails, "" stays valid.
                        FieldState.TextField(
                            readText(valueState).length,
                            readTouched(touchedState),
                            readText(valueState).isEmpty(),
                            // Invalid when a rule fails on a required or non-empty field, when a required field is empty, or when a non-empty value is shorter than its shortest
                            !(ruleResults.firstOrNull { !it.isValid } != null && (required || readText(valueState).isNotEmpty())) && !(required && (!required || readText(valueState).isEmpty())) && (readText(valueState).isEmpty() || readText(valueState).length >= shortest),
                            ruleResults,
                            inputType)
                    }
                }
                // The listener runs after valueState is written but before listValueData holds the
                // new Value.
                onStateChanged?.invoke(state)
                // Card numbers and CVVs are always marked private, whatever isSensitive says.
                val isPrivate = isSensitive || inputType == TextInputType.CARD_NUMBER || inputType == TextInputType.CVV
                // There is one entry per key: each accepted edit replaces the earlier Value, so
                // two fields sharing a key overwrite each other.
                tokenCollect.listValueData[key] = Value(
                    if (inputType == TextInputType.EXPIRATION_DATE) { formatDate(readText(valueState)) } else { readText(valueState) },
                    rules, state, isPrivate, isEnabled)
            }
        }
    }
}
