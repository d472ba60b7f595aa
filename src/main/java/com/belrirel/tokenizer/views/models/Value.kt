/*
 * Holds a text value with optional regex validation rules, a field state and two flags.
 */
package com.belrirel.tokenizer.views.models

data class Value(
    val text: String,
    val regexRulesValidation: List<RegexRuleValidation>? = null,
    val fieldState: FieldState? = null,
    val enableTokenization: Boolean = true,
    val volatile: Boolean = false
)
