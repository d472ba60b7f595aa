/*
 * Runs TRTextField and TRText under Robolectric and Compose testing. field builds a text field
 * composable that records every FieldState in states and each reported top edge in focusTops. type
 * sends one character at a time and reads back the text the field shows. The tests check masking,
 * validation and what each field stores in the shared TokenCollect. The last test also starts a
 * vault stub, tokenizes the stored card, reveals it, and checks both TRText displays.
 */
package com.belrirel.tokenizer

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.belrirel.tokenizer.domain.models.Environment
import com.belrirel.tokenizer.views.compose.TRText
import com.belrirel.tokenizer.views.compose.TRTextField
import com.belrirel.tokenizer.views.models.FieldState
import com.belrirel.tokenizer.views.models.RegexReplaceField
import com.belrirel.tokenizer.views.models.RegexRuleValidation
import com.belrirel.tokenizer.views.models.RegexRuleValidationResult
import com.belrirel.tokenizer.views.models.TextInputType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vault.VaultServer

@RunWith(RobolectricTestRunner::class)
class ComposeViewsTest {
    @get:Rule
    val compose = createComposeRule()
    /**
     * JUnit 4 creates a new test class instance for each test, so collect, states and focusTops
     * start empty in every test.
     */
    private val collect = TokenCollect().apply { setAccessToken("key") }
    private val states = mutableListOf<FieldState>()
    private val focusTops = mutableMapOf<String, Int>()

    private fun field(name: String, type: TextInputType, rules: List<RegexRuleValidation>? = null,
                      minLength: Int? = null, hint: String = "") =
        @androidx.compose.runtime.Composable {
            // showBrand is set only for card numbers, which is why just one brand image is
            // expected on screen.
            TRTextField(collect, name, type, Modifier.testTag(name), hint, rules, minLength = minLength,
                showBrand = type == TextInputType.CARD_NUMBER, onStateChange = { states += it },
                onFocusChanged = { focusTops[name] = it })
        }

    /** Types [text] one key at a time and gives back what the field then holds. */
    private fun type(name: String, text: String): String {
        // One input per character, so the value handler runs once per keystroke, just as it does
        // for typing.
        text.forEach { compose.onNodeWithTag(name).performTextInput(it.toString()) }
        // The returned text is what the field shows after its visual transformation, which is why
        // the card comes back grouped with spaces.
        return compose.onNodeWithTag(name).fetchSemanticsNode().config[SemanticsProperties.EditableText].text
    }

    @Test
    fun fieldsMaskCheckAndStoreWhatIsTyped() {
        val card = field("card", TextInputType.CARD_NUMBER)
        val expiry = field("expiry", TextInputType.EXPIRATION_DATE)
        val name = field("name", TextInputType.TEXT, listOf(RegexRuleValidation("[A-Za-z]+", "Letters only")))
        val password = field("password", TextInputType.PASSWORD)
        compose.setContent { Column { card(); expiry(); name(); password() } }

        assertEquals("4111 1111 1111 1111", type("card", "4111111111111111"))
        // The shown card number has spaces, but the stored text is the digits alone.
        assertEquals("4111111111111111", collect.listValueData.getValue("card").text)
        val cardState = states.last() as FieldState.CardNumber
        assertEquals("VISA", cardState.cardBrand)
        assertTrue(cardState.isValid)
        assertTrue("focused while typing", cardState.hasFocus)
        // Only one node with an empty content description, the card's brand image, may exist among
        // the four fields.
        assertEquals("only the card shows a brand image", 1,
            compose.onAllNodes(hasContentDescription("")).fetchSemanticsNodes().size)

        assertEquals("12/25", type("expiry", "1225"))
        // The expiry is stored with the slash, exactly as it is shown.
        assertEquals("12/25", collect.listValueData.getValue("expiry").text)

        type("name", "Ada1")
        assertEquals(listOf(RegexRuleValidationResult(false, "Letters only")), states.last().regexRuleValidationResult)
        compose.onNodeWithText("Letters only").assertExists()
        // The name field is laid out below the card field in the Column, so its reported top edge
        // is larger.
        assertTrue("focus reports the field's top edge", focusTops.getValue("name") > focusTops.getValue("card"))

        // Four typed characters show as four bullet characters.
        assertEquals("\u2022".repeat(4), type("password", "2468"))
    }

    @Test
    fun minLengthOnlyCountsTowardValidityAndTheHintShowsWhileEmpty() {
        val zip = field("zip", TextInputType.TEXT, minLength = 3, hint = "ZIP code")
        compose.setContent { zip() }
        compose.onNodeWithText("ZIP code").assertExists()

        // minLength does not block input: "9" is kept and shown, while the reported state is
        // invalid.
        assertEquals("9", type("zip", "9"))
        assertFalse("shorter than minLength", states.last().isValid)
        assertEquals("941", type("zip", "41"))
        assertTrue(states.last().isValid)
        // The hint is gone once the field has text.
        compose.onNodeWithText("ZIP code").assertDoesNotExist()

        compose.onNodeWithTag("zip").performTextClearance()
        // Clearing the field stores empty text, and an optional empty field is reported valid.
        assertEquals("", collect.listValueData.getValue("zip").text)
        assertTrue("empty and not required", states.last().isValid)
        compose.onNodeWithText("ZIP code").assertExists()
    }

    @Test
    fun cardNumberAndCvvLengthsFollowTheBrand() {
        val card = field("card", TextInputType.CARD_NUMBER)
        val cvv = field("cvv", TextInputType.CVV)
        compose.setContent { Column { card(); cvv() } }

        // Of the twenty digits typed, only sixteen are kept, the detected brand's only length. The
        // rest are dropped before storing.
        assertEquals("5105 1051 0510 5100", type("card", "51051051051051009999"))
        assertEquals("5105105105105100", collect.listValueData.getValue("card").text)
        assertTrue(states.last().isValid)

        type("cvv", "12")
        assertFalse("shorter than a Mastercard CVV", states.last().isValid)
        type("cvv", "98765")
        // "12" followed by "98765" stores "129", since the CVV is capped at three digits for the
        // first card.
        assertEquals("129", collect.listValueData.getValue("cvv").text)

        compose.onNodeWithTag("card").performTextClearance()
        type("card", "371449635398431")
        compose.onNodeWithTag("cvv").performTextClearance()
        type("cvv", "98765")
        // After switching to a fifteen-digit card whose CVV is four digits, the same keys store
        // "9876".
        assertEquals("9876", collect.listValueData.getValue("cvv").text)
        assertTrue(states.last().isValid)
    }

    @Test
    fun collectTokenizesWhatTheFieldStoredAndTRTextShowsItOnceRevealed() {
        // Started with the same token, "key", that collect and the revealer use.
        val server = VaultServer.start(0, "key")
        try {
            System.setProperty("tokenizer.vaultUrl", server.url())
            TokenizerConfig.init(Environment.Sandbox)
            val revealer = TokenRevealer().apply { setAccessToken("key") }
            val card = field("card", TextInputType.CARD_NUMBER)
            compose.setContent {
                Column {
                    card()
                    // Two displays on the same path: one replaces every digit that has four digits
                    // after it, the other shows the value plain.
                    TRText(revealer, "card", hint = "Card hidden", field = RegexReplaceField("\\d(?=\\d{4})", "*"))
                    TRText(revealer, "card", hint = "Plain hidden")
                }
            }
            type("card", "4111111111111111")
            // await wraps the callback-style collect; the card's token is taken from the
            // successful result.
            val token = (await { collect.collect(it) } as TokenCollect.TRResult.Success).listTokenizedData.getValue("card")
            // Before reveal, both displays show their hints.
            compose.onNodeWithText("Card hidden").assertExists()

            // Subscribed without a view, so only the Compose displays show the revealed value.
            revealer.subscribe("card", token)
            assertEquals(TokenRevealer.TRResult.Success, await { revealer.reveal(it) })
            // The twelve digits before the last four are replaced by stars in the masked display.
            compose.onNodeWithText("************1111").assertExists()
            compose.onNodeWithText("4111111111111111").assertExists()
        } finally {
            // Runs even when an assertion fails, so the stub stops and later tests do not see the
            // property.
            server.stop()
            System.clearProperty("tokenizer.vaultUrl")
        }
    }
}
