/*
 * Exercises TREditText and TRTextView views from the test_fields layout under Robolectric. Each
 * test types one character at a time and checks masks, cursor, length filter, brand drawable,
 * error text, the emitted FieldState and the value kept in a shared TokenCollect. Every field
 * fetched through field() is bound to the same collect and appends its states to one list, so
 * states.last() is the state of whichever field changed last.
 */
package com.belrirel.tokenizer

import android.graphics.Color
import android.text.InputFilter
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.widget.EditText
import com.belrirel.tokenizer.views.models.FieldState
import com.belrirel.tokenizer.views.models.RegexReplaceField
import com.belrirel.tokenizer.views.models.RegexRuleValidation
import com.belrirel.tokenizer.views.models.RegexRuleValidationResult
import com.belrirel.tokenizer.views.models.TextInputType
import com.belrirel.tokenizer.views.system.TREditText
import com.belrirel.tokenizer.views.system.TRTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TREditTextTest {
    private val activity = fieldsActivity()
    private val collect = TokenCollect()
    private val states = mutableListOf<FieldState>()

    /**
     * Binds the shared collect, so typed values land in collect.listValueData under the field's
     * key, and records every FieldState the field emits.
     */
    private fun field(id: Int) = activity.requireViewById<TREditText>(id).apply {
        setTokenCollect(collect)
        setOnFieldStateChangeListener { states += it }
    }

    private val TREditText.edit get() = view as EditText
    /**
     * Index 2 of the relative compound drawables is the end one, and its Robolectric shadow gives
     * the resource it was built from, so brand changes are checked by resource id.
     */
    private val TREditText.brandImage get() = shadowOf(edit.compoundDrawablesRelative[2]).createdFromResId
    private val TREditText.lengthLimit get() = (edit.filters.single() as InputFilter.LengthFilter).max

    @Test
    fun cardNumberIsMaskedCheckedAndStored() {
        // The error text shows on the EditText only while the number is invalid, as the checks
        // after a valid number and after a Luhn-failing number show.
        val card = field(R.id.card).apply { setError("Invalid card") }
        assertEquals(R.drawable.ic_brand_unknown, card.brandImage)
        card.type("4111111111111111")
        assertEquals("4111 1111 1111 1111", card.edit.text.toString())
        // The mask adds three spaces, turning 16 digits into 19 characters, and the cursor ends
        // after the last one.
        assertEquals(19, card.edit.selectionStart)
        // The state carries the first six and the last four digits, the brand and the count of raw
        // digits, not of the masked text.
        assertEquals(FieldState.CardNumber("411111", "1111", "VISA", 16, false, false, true, emptyList(),
            TextInputType.CARD_NUMBER), states.last())
        assertEquals("4111111111111111", collect.listValueData.getValue("card").text)
        assertNull(card.edit.error)
        assertEquals(R.drawable.ic_brand_visa, card.brandImage)
        // The limit is 23 characters here, against 17 for the American Express mask.
        assertEquals(23, card.lengthLimit)

        card.edit.setText("")
        assertTrue("an empty field that is not required is valid", states.last().isValid)
        // In 4111111111111111 the eight doubled digits give 8+7×2=22 and the other eight give 8, a
        // total of 30. Ending in 2 makes the total 31, which is not a multiple of ten.
        card.type("4111111111111112")
        assertFalse("Luhn fails", states.last().isValid)
        assertEquals("Invalid card", card.edit.error.toString())

        card.edit.setText("")
        card.type("9111111111111111")
        assertFalse("unknown prefix", states.last().isValid)
        // An unknown brand leaves the bin empty instead of taking the first six digits.
        assertEquals("", (states.last() as FieldState.CardNumber).bin)
    }

    @Test
    fun americanExpressHasItsOwnMaskAndFourDigitCvv() {
        val card = field(R.id.card)
        val cvv = field(R.id.cvv)
        // Before any card number is typed, the CVV keeps only three digits.
        cvv.type("1234")
        assertEquals("123", cvv.edit.text.toString())

        card.type("378282246310005")
        // Grouped 4-6-5, the 15 digits plus two spaces fill the 17-character limit exactly.
        assertEquals("3782 822463 10005", card.edit.text.toString())
        assertEquals("AMERICAN_EXPRESS", (states.last() as FieldState.CardNumber).cardBrand)
        assertTrue(states.last().isValid)
        assertEquals(17, card.lengthLimit)

        cvv.edit.setText("")
        cvv.type("1234")
        assertEquals("1234", cvv.edit.text.toString())
        // A card number and a CVV are tokenized even with enableTokenization off.
        assertTrue(collect.listValueData.getValue("cvv").enableTokenization)
        assertTrue(collect.listValueData.getValue("card").enableTokenization)
    }

    @Test
    fun expirationDateIsShownAndStoredInFormatDatesForm() {
        val expiry = field(R.id.expiry).apply {
            setRegexPattern(listOf(RegexRuleValidation("(0[1-9]|1[0-2])/\\d{2}", "MM/YY")))
        }
        expiry.type("1225")
        assertEquals("12/25", expiry.edit.text.toString())
        assertEquals("12/25", collect.listValueData.getValue("expiry").text)
        // The rule contains the slash and still passes, so rules are checked against the formatted
        // text, not the bare digits.
        assertEquals(listOf(RegexRuleValidationResult(true, "MM/YY")), states.last().regexRuleValidationResult)
        assertTrue(states.last().isValid)
    }

    @Test
    fun textAndPasswordFollowTheirRulesAndFlags() {
        val name = field(R.id.name).apply {
            setRegexPattern(listOf(RegexRuleValidation("[A-Za-z]+", "Letters only"),
                RegexRuleValidation("A.*", "Starts with A")))
        }
        assertEquals("the text appearance's size", 22f, name.edit.textSize)
        // "Al" passes both rules, yet the state is invalid. One more letter makes it valid, so
        // this field needs at least three characters.
        name.type("Al")
        assertEquals(listOf(RegexRuleValidationResult(true, "Letters only"), RegexRuleValidationResult(true, "Starts with A")),
            states.last().regexRuleValidationResult)
        assertFalse("shorter than minLength", states.last().isValid)
        name.type("a")
        assertTrue(states.last().isValid)
        // "Ala1" fails "Letters only" although it starts with letters, so a rule must match the
        // whole text. "A.*" still passes.
        name.type("1")
        assertEquals(RegexRuleValidationResult(false, "Letters only"), states.last().regexRuleValidationResult[0])
        assertFalse(states.last().isValid)
        name.edit.setText("")
        assertFalse("required", states.last().isValid)
        assertFalse(collect.listValueData.getValue("name").enableTokenization)

        val passwordField = field(R.id.password).apply { type("s3cret") }
        assertTrue("hidden", passwordField.edit.transformationMethod is PasswordTransformationMethod)
        val password = collect.listValueData.getValue("password")
        assertEquals("s3cret", password.text)
        // A volatile token is revealed by the vault once, then forgotten.
        assertTrue(password.volatile)
        assertTrue(password.enableTokenization)
        assertTrue(states.last().isValid)

        passwordField.isEnabled = false
        assertFalse(passwordField.edit.isEnabled)
        assertFalse("takes no focus", passwordField.edit.requestFocus())
    }

    @Test
    fun textViewTakesItsXmlAttributesAndShowsOrHidesTheValue() {
        val shown = activity.requireViewById<TRTextView>(R.id.shown)
        assertEquals("Card hidden", shown.view.hint)
        assertEquals(Color.parseColor("#0D47A1"), shown.view.currentTextColor)
        assertEquals(Color.parseColor("#757575"), shown.view.currentHintTextColor)
        assertEquals(Gravity.END, shown.view.gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK)
        assertEquals(20f, shown.view.textSize)
        assertTrue(shown.view.isSingleLine)
        assertFalse(shown.isEnabled)
        assertFalse(shown.view.isEnabled)
        // The pattern matches each digit that has at least four digits after it, so all but the
        // last four digits turn into stars.
        assertEquals(RegexReplaceField("\\d(?=\\d{4})", "*"), shown.regexReplaceField)
        val plain = activity.requireViewById<TRTextView>(R.id.plain)
        assertNull(plain.regexReplaceField)
        assertEquals("the text appearance's size", 22f, plain.view.textSize)

        shown.setText("4111")
        shown.showDataRevealed(false)
        assertEquals("Card hidden", shown.view.text.toString())
        shown.showDataRevealed(true)
        // "4111" shows unchanged because none of its digits has four digits after it, so the
        // pattern replaces nothing.
        assertEquals("4111", shown.view.text.toString())
        shown.clearText()
        assertEquals("", shown.view.text.toString())
    }
}
