package com.belrirel.tokenizer.views.models

import com.belrirel.tokenizer.R

/**
 * Card brands told apart by their IIN prefixes. rangeNumber and rangeCVV hold the digit counts a
 * brand allows; mask has a '#' for each digit of the longest number and ' ' between groups.
 */
enum class BrandAttributes(
    private val prefixes: List<IntRange>,
    val rangeNumber: List<Int>,
    val rangeCVV: List<Int>,
    val mask: String,
    val algorithm: ChecksumAlgorithm,
    val resId: Int
) {
    VISA(listOf(4..4), listOf(13, 16, 19), listOf(3), "#### #### #### #### ###",
        ChecksumAlgorithm.LUHN, R.drawable.ic_brand_visa),
    MASTERCARD(listOf(51..55, 2221..2720), listOf(16), listOf(3), "#### #### #### ####",
        ChecksumAlgorithm.LUHN, R.drawable.ic_brand_mastercard),
    AMERICAN_EXPRESS(listOf(34..34, 37..37), listOf(15), listOf(4), "#### ###### #####",
        ChecksumAlgorithm.LUHN, R.drawable.ic_brand_american_express),
    DISCOVER(listOf(6011..6011, 644..649, 65..65), listOf(16, 19), listOf(3), "#### #### #### #### ###",
        ChecksumAlgorithm.LUHN, R.drawable.ic_brand_discover),
    DINERS_CLUB(listOf(300..305, 36..36, 38..39), listOf(14), listOf(3), "#### ###### ####",
        ChecksumAlgorithm.LUHN, R.drawable.ic_brand_diners_club),
    JCB(listOf(3528..3589), listOf(16, 19), listOf(3), "#### #### #### #### ###",
        ChecksumAlgorithm.LUHN, R.drawable.ic_brand_jcb),
    UNIONPAY(listOf(62..62), listOf(16, 19), listOf(3), "#### #### #### #### ###",
        ChecksumAlgorithm.NONE, R.drawable.ic_brand_unionpay),
    UNKNOWN(emptyList(), listOf(16), listOf(3), "#### #### #### ####",
        ChecksumAlgorithm.LUHN, R.drawable.ic_brand_unknown);

    companion object {
        /** The first brand one of whose prefixes starts the digits; UNKNOWN when none does. */
        fun getBrand(digits: String): BrandAttributes = entries.firstOrNull { brand ->
            brand.prefixes.any { range ->
                val length = range.first.toString().length
                val prefix = digits.take(length)
                prefix.length == length && prefix.all(Char::isDigit) && prefix.toInt() in range
            }
        } ?: UNKNOWN

        /** The first six digits, fewer while fewer are typed; empty for an unknown brand. */
        fun getBin(brand: BrandAttributes, digits: String): String =
            if (brand == UNKNOWN) "" else digits.take(6)
    }
}
