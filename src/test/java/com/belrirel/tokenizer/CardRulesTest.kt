/*
 * Tests the card rules on the plain JVM, with no views involved: brand detection by prefix, BIN
 * extraction, the fit between each brand's mask and its longest number, date formatting, the Luhn
 * check, and how the mask and date offset mappings move the cursor.
 */
package com.belrirel.tokenizer

import androidx.compose.ui.text.AnnotatedString
import com.belrirel.tokenizer.views.models.BrandAttributes
import com.belrirel.tokenizer.views.models.BrandAttributes.AMERICAN_EXPRESS
import com.belrirel.tokenizer.views.models.BrandAttributes.DINERS_CLUB
import com.belrirel.tokenizer.views.models.BrandAttributes.DISCOVER
import com.belrirel.tokenizer.views.models.BrandAttributes.JCB
import com.belrirel.tokenizer.views.models.BrandAttributes.MASTERCARD
import com.belrirel.tokenizer.views.models.BrandAttributes.UNIONPAY
import com.belrirel.tokenizer.views.models.BrandAttributes.UNKNOWN
import com.belrirel.tokenizer.views.models.BrandAttributes.VISA
import offsetmapping.MaskVisualTransformation
import offsetmapping.SimpleOffsetMapping
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import util.formatDate
import util.isValidLuhn

class CardRulesTest {
    @Test
    fun brandsAreToldApartByTheirPrefixes() {
        // Four edge cases stand out. "4a" still matches because a one-digit prefix compares only
        // the first character. "a4" fails the all-digit check. "2721" lies just past the
        // 2221..2720 range. "3" is shorter than every prefix starting with 3, so it stays UNKNOWN.
        mapOf("4" to VISA, "51" to MASTERCARD, "2221" to MASTERCARD, "2720" to MASTERCARD, "34" to AMERICAN_EXPRESS,
            "37" to AMERICAN_EXPRESS, "6011" to DISCOVER, "65" to DISCOVER, "305" to DINERS_CLUB, "36" to DINERS_CLUB,
            "3528" to JCB, "62" to UNIONPAY, "" to UNKNOWN, "3" to UNKNOWN, "2721" to UNKNOWN, "4a" to VISA,
            "a4" to UNKNOWN).forEach { (digits, brand) -> assertEquals(digits, brand, BrandAttributes.getBrand(digits)) }
        // getBin takes up to six digits, so a four-digit entry gives all four, and a brand that is
        // not recognised gives an empty string.
        assertEquals("411111", BrandAttributes.getBin(VISA, "4111111111111111"))
        assertEquals("4111", BrandAttributes.getBin(VISA, "4111"))
        assertEquals("", BrandAttributes.getBin(UNKNOWN, "9111111111111111"))
        // Every mask needs one '#' per digit of its brand's longest number; with fewer slots,
        // MaskVisualTransformation would stop showing the trailing digits.
        BrandAttributes.entries.forEach { assertEquals(it.name, it.rangeNumber.max(), it.mask.count { c -> c == '#' }) }
    }

    @Test
    fun datesAndChecksums() {
        // The slash appears only once a third digit exists. "12/2025" is first reduced to digits
        // and then formatted back to the same text.
        mapOf("1" to "1", "12" to "12", "123" to "12/3", "1225" to "12/25", "12/2025" to "12/2025")
            .forEach { (text, shown) -> assertEquals(shown, formatDate(text)) }
        assertTrue(isValidLuhn("4111111111111111"))
        // A fifteen-digit number checks that the doubling counts from the rightmost digit,
        // whatever the length.
        assertTrue(isValidLuhn("378282246310005"))
        assertFalse(isValidLuhn("4111111111111112"))
        assertFalse(isValidLuhn(""))
    }

    @Test
    fun offsetMappingsKeepTheCursorOnTheSameCharacter() {
        val masked = MaskVisualTransformation("#### ####").filter(AnnotatedString("41111"))
        assertEquals("4111 1", masked.text.text)
        // Original offset 5, after the fifth digit, maps to 6 because the space sits at shown
        // index 4. Offset 4 stays at 4, before the space.
        assertEquals(listOf(0, 4, 6), listOf(0, 4, 5).map(masked.offsetMapping::originalToTransformed))
        assertEquals(listOf(0, 4, 5), listOf(0, 4, 6).map(masked.offsetMapping::transformedToOriginal))

        val date = SimpleOffsetMapping("1225", "12/25")
        // Offsets past the month digits move one place right for the slash, so 2 maps to 3 and 4
        // maps to 5.
        assertEquals(listOf(1, 3, 5), listOf(1, 2, 4).map(date::originalToTransformed))
        assertEquals(listOf(1, 2, 4), listOf(1, 3, 5).map(date::transformedToOriginal))
        // "12/" typed by hand is shown as "12": no offset may pass the shown text.
        assertEquals(2, SimpleOffsetMapping("12/", "12").originalToTransformed(3))
    }
}
