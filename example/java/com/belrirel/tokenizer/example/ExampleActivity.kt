/*
 * Builds a card entry screen from a layout plus a Compose island, where every input feeds the same
 * TokenCollect and every display reads the same TokenRevealer. The environment and the access
 * token are set up first, before any field is attached or any button can be clicked. Tokenize
 * hands the tokens it gets back to the revealer, so Reveal and Copy only have values to work with
 * after a successful Tokenize. Both results are written into the status text, which is where the
 * run test reads them.
 */
package com.belrirel.tokenizer.example

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.testTag
import com.belrirel.tokenizer.R
import com.belrirel.tokenizer.TokenCollect
import com.belrirel.tokenizer.TokenRevealer
import com.belrirel.tokenizer.TokenizerConfig
import com.belrirel.tokenizer.domain.models.Environment
import com.belrirel.tokenizer.views.compose.TRText
import com.belrirel.tokenizer.views.compose.TRTextField
import com.belrirel.tokenizer.views.models.RegexRuleValidation
import com.belrirel.tokenizer.views.models.TextInputType
import com.belrirel.tokenizer.views.system.TREditText
import com.belrirel.tokenizer.views.system.TRTextView

/**
 * A payment screen as an app writes it: the card fields collect into one TokenCollect, Tokenize
 * turns them into tokens, Reveal shows the tokens' values in the SDK's views, Copy puts the card
 * number on the clipboard.
 */
class ExampleActivity : ComponentActivity() {
    /**
     * Shared by the four layout fields and the Compose ZIP field; each of them is handed this same
     * instance.
     */
    private val collect = TokenCollect()
    private val revealer = TokenRevealer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_example)
        // An app gets the access token from its own back end; here whoever starts it hands it in.
        val accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN).orEmpty()
        TokenizerConfig.init(Environment.Sandbox)
        collect.setAccessToken(accessToken)
        revealer.setAccessToken(accessToken)

        // The CVV field is attached for collection like the others, but the Tokenize handler below
        // never subscribes its token for reveal.
        listOf(R.id.card, R.id.expiry, R.id.cvv, R.id.name).forEach {
            findViewById<TREditText>(it).setTokenCollect(collect)
        }
        // Only the name field gets a rule; the second argument is the message used when the
        // pattern does not match.
        findViewById<TREditText>(R.id.name)
            .setRegexPattern(listOf(RegexRuleValidation("[A-Za-z ]+", "Letters and spaces only")))
        findViewById<ComposeView>(R.id.compose).setContent {
            MaterialTheme {
                Column {
                    TRTextField(collect, "zip", TextInputType.TEXT, Modifier.testTag("zip"), hint = "ZIP code")
                    TRText(revealer, "zip", Modifier.testTag("zipShown"), hint = "ZIP code hidden")
                }
            }
        }

        val status = findViewById<TextView>(R.id.status)
        findViewById<Button>(R.id.tokenize).setOnClickListener {
            collect.collect { result ->
                runOnUiThread {
                    if (result is TokenCollect.TRResult.Success) {
                        // Maps each path to the view that shows it. "zip" has no view, so its
                        // token is subscribed with null and the Compose TRText reads it from the
                        // revealer by path. The ?.let skips any path that has no token in the
                        // result.
                        mapOf("card" to findViewById<TRTextView>(R.id.cardShown),
                            "expiry" to findViewById<TRTextView>(R.id.expiryShown), "zip" to null)
                            .forEach { (path, view) ->
                                result.listTokenizedData[path]?.let { revealer.subscribe(path, it, view) }
                            }
                    }
                    // Written for every result, success or not, because the run test waits for
                    // this text to become non-empty.
                    status.text = "collect: $result"
                }
            }
        }
        findViewById<Button>(R.id.reveal).setOnClickListener {
            revealer.reveal { result -> runOnUiThread { status.text = "reveal: $result" } }
        }
        // Copies by path from the revealer, so it acts on the card token subscribed after
        // Tokenize.
        findViewById<Button>(R.id.copy).setOnClickListener { revealer.copy(this, "card") }
    }

    companion object {
        const val EXTRA_ACCESS_TOKEN = "accessToken"
    }
}
