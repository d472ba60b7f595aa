/*
 * Runs the example screen end to end under Robolectric. A vault stub is started and its URL is set
 * as a system property before the activity launches, so the URL is already in place when onCreate
 * calls TokenizerConfig.init. The stub and the intent carry the same access token. Field values
 * come from system properties with defaults and are typed into the real views. Then Tokenize and
 * Reveal are clicked in that order, each one waited on through the status text, and the revealed
 * views and the clipboard are printed.
 */
package com.belrirel.tokenizer.example

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belrirel.tokenizer.R
import com.belrirel.tokenizer.type
import com.belrirel.tokenizer.until
import com.belrirel.tokenizer.views.system.TREditText
import com.belrirel.tokenizer.views.system.TRTextView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vault.VaultServer

/**
 * Runs ExampleActivity under Robolectric against the vault stub (see README): types the values
 * given as system properties as a user would, clicks Tokenize, Reveal and Copy, and prints what
 * the SDK returned and what the views and the clipboard then hold.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Reads a -Dexample.<name> property, for example -Dexample.card, and returns the default when
     * it is not set.
     */
    private fun value(name: String, default: String) = System.getProperty("example.$name", default)

    @Test
    fun run() {
        // Started with the same token that is put into the intent below.
        val server = VaultServer.start(0, "example-access-token")
        System.setProperty("tokenizer.vaultUrl", server.url())
        val intent = Intent(ApplicationProvider.getApplicationContext(), ExampleActivity::class.java)
            .putExtra(ExampleActivity.EXTRA_ACCESS_TOKEN, "example-access-token")
        lateinit var activity: ExampleActivity
        // launch returns once the activity is running, so activity is assigned before any view is
        // looked up below.
        ActivityScenario.launch<ExampleActivity>(intent).onActivity { activity = it }

        mapOf(R.id.card to value("card", "4111111111111111"), R.id.expiry to value("expiry", "1225"),
            R.id.cvv to value("cvv", "123"), R.id.name to value("name", "Ada Lovelace"))
            .forEach { (id, text) -> activity.requireViewById<TREditText>(id).type(text) }
        compose.onNodeWithTag("zip").performTextInput(value("zip", "94107"))

        val status = activity.requireViewById<TextView>(R.id.status)
        fun click(id: Int): String {
            // Clearing first keeps the previous click's result from being read as this click's
            // result.
            status.text = ""
            activity.requireViewById<Button>(id).performClick()
            // ifEmpty turns the still-cleared status into null, so only text that a click handler
            // has written is returned.
            return until { status.text.toString().ifEmpty { null } }
        }
        println(click(R.id.tokenize))
        println(click(R.id.reveal))
        println("card view: " + activity.requireViewById<TRTextView>(R.id.cardShown).view.text)
        println("expiry view: " + activity.requireViewById<TRTextView>(R.id.expiryShown).view.text)
        println("Compose TRText: " + compose.onNodeWithTag("zipShown").fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString())
        // Clicked after Reveal, so the clipboard read below reflects the copy of the card path.
        activity.requireViewById<Button>(R.id.copy).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        println("clipboard after Copy: " + clipboard.primaryClip?.getItemAt(0)?.text)
        server.stop()
    }
}
