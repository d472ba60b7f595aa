/*
 * Pairs a regex pattern with an optional replacement string that defaults to null.
 */
package com.belrirel.tokenizer.views.models

data class RegexReplaceField(
    val pattern: String,
    val replacement: String? = null
)
