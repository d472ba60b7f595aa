/*
 * Lists the input kinds, from card fields to plain and multiline text, plus NONE.
 */
package com.belrirel.tokenizer.views.models

enum class TextInputType {
    NONE, CARD_NUMBER, EXPIRATION_DATE, CVV, PASSWORD, TEXT, MULTILINE_TEXT
}
