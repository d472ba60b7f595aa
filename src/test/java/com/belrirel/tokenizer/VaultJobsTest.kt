/*
 * Runs TokenCollect and TokenRevealer against real HTTP servers on 127.0.0.1. One is an in-process
 * VaultServer started fresh for each test with the access token "key"; others are ad hoc servers
 * and sockets that fail, stall or never answer. pointAt sets the tokenizer.vaultUrl system
 * property and then re-runs TokenizerConfig.init, and this is the only way the tests redirect the
 * SDK. Results come back through callbacks that await() collects while idling the main looper. The
 * tests check tokens, revealed values, error mapping, view updates and clipboard copies.
 */
package com.belrirel.tokenizer

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.core.widget.doAfterTextChanged
import com.belrirel.tokenizer.TokenCollect.TRResult.Error
import com.belrirel.tokenizer.TokenCollect.TRResult.InvalidToken
import com.belrirel.tokenizer.TokenCollect.TRResult.Success
import com.belrirel.tokenizer.TokenCollect.TRResult.ValueNoValid
import com.belrirel.tokenizer.domain.models.Environment
import com.belrirel.tokenizer.views.models.RegexRuleValidation
import com.belrirel.tokenizer.views.models.Value
import com.belrirel.tokenizer.views.system.TREditText
import com.belrirel.tokenizer.views.system.TRTextView
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vault.VaultServer

@RunWith(RobolectricTestRunner::class)
class VaultJobsTest {
    private lateinit var server: VaultServer

    private fun pointAt(url: String) {
        System.setProperty("tokenizer.vaultUrl", url)
        TokenizerConfig.init(Environment.Sandbox)
    }

    @Before
    fun startVault() {
        server = VaultServer.start(0, "key")
        pointAt(server.url())
    }

    @After
    fun stopVault() {
        server.stop()
        // Clearing the property keeps this URL from carrying over into later tests in the same
        // JVM.
        System.clearProperty("tokenizer.vaultUrl")
    }

    @Test
    fun collectTokenizesWhatFieldsStoredAndTheTokensRevealBack() {
        val activity = fieldsActivity()
        val collect = TokenCollect().apply { setAccessToken("key") }
        mapOf(R.id.card to "4111111111111111", R.id.name to "Ada Lovelace", R.id.password to "s3cret")
            .forEach { (id, text) -> activity.requireViewById<TREditText>(id).apply { setTokenCollect(collect) }.type(text) }

        val stored = (await { collect.collect(it) } as Success).listTokenizedData
        assertEquals(setOf("card", "name", "password"), stored.keys)
        // The name comes back as plain text rather than a token, since the name field has
        // tokenization off.
        assertEquals("Ada Lovelace", stored["name"])

        val revealer = TokenRevealer().apply { setAccessToken("key") }
        revealer.subscribe("card", stored.getValue("card"))
        revealer.subscribe("password", stored.getValue("password"))
        assertEquals(TokenRevealer.TRResult.Success, await { revealer.reveal(it) })
        assertEquals(mapOf("card" to "4111111111111111", "password" to "s3cret"), revealer.listRevealedData.toMap())
        // The password field is volatile, so its token is revealed once only.
        revealer.unsubscribe("card")
        // Only the volatile password is still subscribed, and the server dropped it on the first
        // reveal. Its 404 therefore comes back as the status joined with client_error, plus the
        // server's message.
        assertEquals(TokenRevealer.TRResult.Error("404 client_error", "Token not found"), await { revealer.reveal(it) })
        collect.clearData()
        // clearData empties the stored values, so collect again has nothing to send.
        assertEquals(Error("unexpected_error", "There is no data recorded in the vault"), await { collect.collect(it) })
    }

    @Test
    fun aFailingRuleGivesItsMessageAndNoRequest() {
        // This is a bound socket with a backlog of one that nothing accepts, so any connection
        // from the SDK would wait in its queue.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { socket ->
            pointAt("http://127.0.0.1:${socket.localPort}/")
            val collect = TokenCollect().apply { setAccessToken("key") }
            fieldsActivity().requireViewById<TREditText>(R.id.password).apply {
                setTokenCollect(collect)
                setRegexPattern(listOf(RegexRuleValidation(".{8,}", "At least 8 characters")))
            }.type("short")
            assertEquals(ValueNoValid("At least 8 characters"), await { collect.collect(it) })
            socket.soTimeout = 300
            // accept() timing out after 300 ms shows the queue stayed empty, so the failing rule
            // stopped collect before any connection was opened.
            assertThrows(SocketTimeoutException::class.java) { socket.accept() }
        }
    }

    @Test
    fun vaultAndNetworkFailuresReachTheCaller() {
        val collect = TokenCollect().apply { setAccessToken("wrong"); listValueData["name"] = Value("Ada") }
        val revealer = TokenRevealer().apply { setAccessToken("wrong"); subscribe("card", "tok_unknown") }
        // A 401 from the vault maps to InvalidToken carrying the server's message.
        assertEquals(InvalidToken("Missing or wrong access token"), await { collect.collect(it) })
        assertEquals(TokenRevealer.TRResult.InvalidToken("Missing or wrong access token"),
            await { revealer.reveal(it) })

        revealer.setAccessToken("key")
        assertEquals(TokenRevealer.TRResult.Error("404 client_error", "Token not found"), await { revealer.reveal(it) })

        // A server error without a message gives its description; one without JSON keeps its status.
        var body = """{"message":"","description":"Vault down"}"""
        val failing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The handler reads body at each request, so reassigning it below changes the next
            // response without restarting the server.
            createContext("/") { exchange ->
                exchange.sendResponseHeaders(503, 0)
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        pointAt("http://127.0.0.1:${failing.address.port}/")
        assertEquals(Error("503 server_error", "Vault down"), await { collect.collect(it) })
        assertEquals(TokenRevealer.TRResult.Error("503 server_error", "Vault down"), await { revealer.reveal(it) })
        body = "<html>Service Unavailable</html>"
        // A non-JSON body still yields the 503 error code, with an empty message.
        assertEquals(Error("503 server_error", ""), await { collect.collect(it) })
        body = ""
        assertEquals(TokenRevealer.TRResult.Error("503 server_error", ""), await { revealer.reveal(it) })

        failing.stop(0)
        // With the server stopped the connection fails, and both calls report NetworkError rather
        // than an Error.
        assertEquals(TokenCollect.TRResult.NetworkError, await { collect.collect(it) })
        assertEquals(TokenRevealer.TRResult.NetworkError, await { revealer.reveal(it) })
    }

    @Test
    fun aSubscriptionMadeWhileARevealRunsWaitsForTheNextReveal() {
        // asked opens once the request reaches the server; answer holds the response back until
        // the test releases it.
        val asked = CountDownLatch(1)
        val answer = CountDownLatch(1)
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                asked.countDown()
                answer.await()
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.use { it.write("""{"value":"4111"}""".toByteArray()) }
            }
            start()
        }
        pointAt("http://127.0.0.1:${slow.address.port}/")
        val revealer = TokenRevealer().apply { setAccessToken("key"); subscribe("a", "tok_a"); subscribe("b", "tok_b") }
        // The start lambda runs on the test thread and blocks until the request arrives, so reveal
        // must send it off that thread. "c" is subscribed while the request is still pending.
        assertEquals(TokenRevealer.TRResult.Success, await { done ->
            revealer.reveal(done)
            asked.await()
            revealer.subscribe("c", "tok_c")
            answer.countDown()
        })
        // Only the subscriptions present when reveal began are revealed, so "c" is missing here.
        assertEquals(setOf("a", "b"), revealer.listRevealedData.keys)
        slow.stop(0)
    }

    @Test
    fun revealShowsValuesInSubscribedViewsAndCopiesTheRawValue() {
        val activity = fieldsActivity()
        val collect = TokenCollect().apply { setAccessToken("key"); listValueData["card"] = Value("4111111111111111") }
        val token = (await { collect.collect(it) } as Success).listTokenizedData.getValue("card")
        val masked = activity.requireViewById<TRTextView>(R.id.shown)
        val plain = activity.requireViewById<TRTextView>(R.id.plain)
        var writtenOnMainThread = false
        // The listener records whether the revealed text was written on the main looper's thread.
        plain.view.doAfterTextChanged { writtenOnMainThread = Looper.myLooper() == Looper.getMainLooper() }
        val revealer = TokenRevealer().apply {
            setAccessToken("key")
            subscribe("masked", token, masked)
            subscribe("plain", token, plain)
        }
        assertEquals(TokenRevealer.TRResult.Success, await { revealer.reveal(it) })
        // The masked view applies its XML replace pattern: each of the first twelve digits has
        // four digits after it and becomes a star.
        assertEquals("************1111", masked.view.text.toString())
        assertEquals("4111111111111111", plain.view.text.toString())
        assertTrue("views are written on the main thread", writtenOnMainThread)

        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The helper reads back the first clipboard item as text after copy runs.
        fun copied(path: String) = revealer.copy(activity, path).let { clipboard.primaryClip!!.getItemAt(0).text.toString() }
        // The masked path copies the raw number, not the starred text, and an unsubscribed path
        // copies an empty string.
        assertEquals("4111111111111111", copied("masked"))
        revealer.unsubscribe("masked")
        assertEquals("", copied("masked"))
        revealer.clearData()
        // clearData drops the subscriptions too, so a reveal afterwards reports that nothing is
        // subscribed.
        assertEquals("", copied("plain"))
        assertEquals(TokenRevealer.TRResult.Error("unexpected_error", "You must first subscribe the data to be revealed"),
            await { revealer.reveal(it) })
    }
}
