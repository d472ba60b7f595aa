/*
 * Pairs a regex pattern with an optional error message that defaults to null.
 */
package com.belrirel.tokenizer.views.models

data class RegexRuleValidation(
    val pattern: String,
    val errorMessage: String? = null
)
