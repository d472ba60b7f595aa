/*
 * Snapshots an input field's state as a sealed hierarchy, so an exhaustive when must handle both
 * variants. The card variant adds bin, last and brand strings to the shared fields.
 */
package com.belrirel.tokenizer.views.models

sealed class FieldState {
    /**
     * These four properties are var and can change after construction, while contentLength and
     * hasFocus stay fixed at creation.
     */
    abstract var isValid: Boolean
    abstract var isEmpty: Boolean
    abstract val contentLength: Int
    abstract val hasFocus: Boolean
    abstract var regexRuleValidationResult: List<RegexRuleValidationResult>
    abstract var textInputType: TextInputType

    data class CardNumber(
        val bin: String,
        val last: String,
        val cardBrand: String,
        override val contentLength: Int,
        override val hasFocus: Boolean,
        override var isEmpty: Boolean,
        override var isValid: Boolean,
        override var regexRuleValidationResult: List<RegexRuleValidationResult>,
        override var textInputType: TextInputType
    ) : FieldState()

    data class TextField(
        override val contentLength: Int,
        override val hasFocus: Boolean,
        override var isEmpty: Boolean,
        override var isValid: Boolean,
        override var regexRuleValidationResult: List<RegexRuleValidationResult>,
        override var textInputType: TextInputType
    ) : FieldState()
}
