/*
 * Tracks which tokenized values should be revealed, keyed by a content path, and fetches their
 * plain values through the repository that TokenizerConfig.init builds. Callers register entries
 * with subscribe, set an access token, then call reveal. For each token, reveal writes the
 * possibly masked text into the attached TRTextView and keeps the unmasked value in a Compose
 * state map. copy reads from that map, while unsubscribe and clearData drop both the subscription
 * and any revealed value. The outcome of a whole reveal run is folded into one TRResult handed to
 * the callback.
 */
package com.belrirel.tokenizer

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.runtime.mutableStateMapOf

import com.belrirel.tokenizer.views.system.TRTextView

import errors.NetworkError
import errors.RevealError
import errors.RevealInvalidToken
import errors.RevealSuccess
import errors.RevealUseCase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TokenRevealer {
    /**
     * Subscriptions by content path; a second subscribe on the same path replaces the earlier
     * token and view.
     */
    private val listTokenAndViewsData: MutableMap<String, TokenAndView> = mutableMapOf()
    /**
     * A Compose snapshot state map, so composables reading listRevealedData recompose when reveal
     * writes a value; it holds the raw value, not the masked text shown in a view.
     */
    private val revealedData: MutableMap<String, String> = mutableStateMapOf()
    internal val listRevealedData: MutableMap<String, String> get() = revealedData
    private var accessToken: String? = null

    sealed class TRResult {
        data object Success : TRResult()
        data class Error(val error: String, val message: String) : TRResult()
        data class InvalidToken(val message: String) : TRResult()
        data object NetworkError : TRResult()
    }

    data class TokenAndView(
        val token: String,
        val textView: TRTextView? = null
    )

    fun setAccessToken(accessToken: String) {
        this.accessToken = accessToken
    }

    fun subscribe(contentPath: String, token: String, textView: TRTextView? = null) {
        listTokenAndViewsData[contentPath] = TokenAndView(token, textView)
    }

    /**
     * After this, copy on the same path puts an empty string on the clipboard until the path is
     * subscribed and revealed again.
     */
    fun unsubscribe(contentPath: String) {
        listTokenAndViewsData.remove(contentPath)
        revealedData.remove(contentPath)
    }

    /**
     * The access token is left in place; only subscriptions and revealed values are dropped.
     */
    fun clearData() {
        listTokenAndViewsData.clear()
        revealedData.clear()
    }

    /**
     * Copies the unmasked revealed value, not the masked text, to the clipboard; an unknown or not
     * yet revealed path copies an empty string.
     */
    fun copy(context: Context, contentPath: String) {
        val data = revealedData[contentPath].orEmpty()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("", data)
        clipboard.setPrimaryClip(clip)
    }

    fun reveal(
        trResult: (TRResult) -> Unit
    ) {

        // Both checks throw on the caller's thread before any coroutine starts, so the callback is
        // never invoked when they fail.
        if (!TokenizerConfig.isInitialized()) {
            throw IllegalStateException("SDK not initialized. Call init() first.")
        }

        if (accessToken == null) {
            throw IllegalStateException("Access Token not set. Call setAccessToken() first.")
        }

        // The subscriptions are copied on the caller's thread, so a subscribe, unsubscribe or
        // clearData made while this runs does not change which tokens it reveals. The callback
        // runs on an IO dispatcher thread, not the main thread.
        val subscribed = listTokenAndViewsData.toMap()
        CoroutineScope(Dispatchers.IO).launch {

            var errorMessage: String? = null
            var errorCode: String? = null
            var isInvalidToken = false
            var isNetworkError = false

            // The flags only move from unset to set, while errorMessage and errorCode keep
            // whatever the last failing token wrote; e.g. if token A returns RevealError(e1, m1)
            // and then token B returns RevealInvalidToken(m2), the run ends as InvalidToken(m2).
            accessToken?.let { token ->
                if (subscribed.isEmpty()) {
                    errorMessage = "You must first subscribe the data to be revealed"
                }
                for ((contentPath, tokenAndView) in subscribed) {
                    // Tokens are revealed one after another, each with a new RevealUseCase, and a
                    // failure does not stop the remaining tokens.
                    when (val result = RevealUseCase(
                        TokenizerConfig.dataRepository
                    ).reveal(
                        accessToken = token,
                        tokenizedData = tokenAndView.token
                    )) {
                        is RevealSuccess -> {
                            val regexPattern = tokenAndView.textView?.regexReplaceField?.pattern
                            val replacement = tokenAndView.textView?.regexReplaceField?.replacement
                            // Masking applies only when the view supplies both pattern and
                            // replacement; e.g. pattern \d(?=\d{4}) with replacement * turns
                            // 12345678 into ****5678.
                            val shownText = if (regexPattern != null && replacement != null) {
                                val regex = Regex(regexPattern)
                                regex.replace(result.value, replacement)
                            } else {
                                result.value
                            }

                            // withContext suspends the loop until the view is updated on the main
                            // thread, so each view's text is set before the next token is
                            // requested.
                            tokenAndView.textView?.let { withContext(Dispatchers.Main) { it.setText(shownText) } }
                            revealedData[contentPath] = result.value
                        }

                        is RevealError -> {
                            errorCode = result.error
                            errorMessage = result.message
                        }

                        is RevealInvalidToken -> {
                            isInvalidToken = true
                            errorMessage = result.message
                        }

                        is NetworkError ->
                            isNetworkError = true
                    }
                }
            }

            // An invalid token wins over other errors, which win over network failures
            trResult(
                when {
                    isInvalidToken -> TRResult.InvalidToken(errorMessage.orEmpty())
                    errorMessage != null -> TRResult.Error(
                        errorCode ?: "unexpected_error",
                        errorMessage!!
                    )

                    isNetworkError -> TRResult.NetworkError
                    else -> TRResult.Success
                }
            )
        }
    }
}
