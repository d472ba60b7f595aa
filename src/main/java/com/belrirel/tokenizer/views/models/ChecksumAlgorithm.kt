/*
 * Names the checksum a field may use: Luhn, or none.
 */
package com.belrirel.tokenizer.views.models

enum class ChecksumAlgorithm {
    LUHN, NONE
}
