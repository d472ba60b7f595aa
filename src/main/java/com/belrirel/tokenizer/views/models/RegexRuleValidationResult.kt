/*
 * Holds a validity flag and an optional error message that defaults to null.
 */
package com.belrirel.tokenizer.views.models

data class RegexRuleValidationResult(val isValid: Boolean, val errorMessage: String? = null)
