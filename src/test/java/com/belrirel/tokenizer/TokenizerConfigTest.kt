/*
 * Checks, in a plain JVM run, the order of preconditions in TokenCollect.collect and
 * TokenRevealer.reveal. Before TokenizerConfig.init, both throw the not-initialized error even
 * with an access token set. After init, a missing token throws its own error. With both in place,
 * each call completes through its callback with an error for having nothing to send.
 */
package com.belrirel.tokenizer

import com.belrirel.tokenizer.domain.models.Environment
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * A plain JVM test, outside Robolectric's sandboxes, so that TokenizerConfig is still
 * uninitialized when it starts.
 */
class TokenizerConfigTest {
    @Test
    fun collectAndRevealRefuseBeforeInitAndAccessTokenThenRun() {
        val collect = TokenCollect().apply { setAccessToken("key") }
        val revealer = TokenRevealer().apply { setAccessToken("key") }
        assertEquals("SDK not initialized. Call init() first.",
            assertThrows(IllegalStateException::class.java) { collect.collect { } }.message)
        assertEquals("SDK not initialized. Call init() first.",
            assertThrows(IllegalStateException::class.java) { revealer.reveal { } }.message)

        // Only after init does the access token check come into play, so fresh instances without a
        // token now fail on it.
        TokenizerConfig.init(Environment.Sandbox)
        assertEquals("Access Token not set. Call setAccessToken() first.",
            assertThrows(IllegalStateException::class.java) { TokenCollect().collect { } }.message)
        assertEquals("Access Token not set. Call setAccessToken() first.",
            assertThrows(IllegalStateException::class.java) { TokenRevealer().reveal { } }.message)

        // With no Robolectric looper to idle, a CompletableFuture with a ten-second timeout waits
        // for the callback, so a callback that never arrives fails the test instead of hanging it.
        val collected = CompletableFuture<TokenCollect.TRResult>()
        collect.collect { collected.complete(it) }
        assertEquals(TokenCollect.TRResult.Error("unexpected_error", "There is no data recorded in the vault"),
            collected.get(10, TimeUnit.SECONDS))
        val revealed = CompletableFuture<TokenRevealer.TRResult>()
        revealer.reveal { revealed.complete(it) }
        assertEquals(TokenRevealer.TRResult.Error("unexpected_error", "You must first subscribe the data to be revealed"),
            revealed.get(10, TimeUnit.SECONDS))
    }
}
