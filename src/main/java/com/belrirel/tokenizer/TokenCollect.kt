/*
 * Validates keyed input values against their regex rules, tokenizes the ones flagged for it
 * through the configured repository, and reports one TRResult to a callback. Fields write into
 * listValueData, and collect works on a copy of it inside an IO coroutine. collect needs
 * TokenizerConfig initialised and setAccessToken called first. Tokens, and the raw text of values
 * not flagged for tokenizing, build up in listTokenizedData until clearData empties it.
 */
package com.belrirel.tokenizer

import com.belrirel.tokenizer.views.models.BrandAttributes
import com.belrirel.tokenizer.views.models.Value
import errors.NetworkError
import errors.TokenizeError
import errors.TokenizeInvalidToken
import errors.TokenizeSuccess
import errors.TokenizeUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

public class TokenCollect() {


    /**
     * collect checks this before launching, and the coroutine reads it again through let.
     */
    private var accessToken : String ?= null
    public fun setAccessToken(accessToken: String) {
        this.accessToken = accessToken
    }

    /**
     * Maps each key to its token, or to raw text when tokenizing is off for that key. collect
     * never clears it, so entries from earlier calls stay until clearData.
     */
    private val listTokenizedData : MutableMap<String, String> = mutableMapOf()
    internal val listValueData : MutableMap<String, Value> = mutableMapOf()
    internal var brandAttributes = BrandAttributes.UNKNOWN

    public fun clearData() {
        listValueData.clear()
        listTokenizedData.clear()
    }

    /**
     * Throws on the caller's thread if setup is missing. Otherwise it returns at once and calls
     * trResult exactly once, from a Dispatchers.IO thread.
     */
    public fun collect(trResult: (TRResult) -> Unit) {
        if (!TokenizerConfig.isInitialized()) {
            throw IllegalStateException("SDK not initialized. Call init() first.")
        }

        if(accessToken == null) {
            throw IllegalStateException("Access Token not set. Call setAccessToken() first.")
        }

        // The coroutine writes these flags. Each failure overwrites the earlier message, so the
        // last failing rule or key decides the text.
        var errorMessageNotValidValue: String? = null
        var errorMessage: String? = null
        var errorCode: String? = null
        var invalidToken = false
        var networkError = false

        // The values are copied on the caller's thread, where the fields write them.
        val collected = listValueData.toMap()
        CoroutineScope(Dispatchers.IO).launch {
            accessToken?.let { token ->
                if (collected.isEmpty()) {
                    // With no values nothing is tokenized, so this message reaches the Error
                    // branch with code "unexpected_error".
                    errorMessage = "There is no data recorded in the vault"
                }
                collected.values.forEach { valueData ->
                    valueData.regexRulesValidation?.forEach { model ->
                        if (!validateTextWithRegex(valueData.text, model.pattern)) {
                            // A rule with no message still yields "", which keeps the flag
                            // non-null and so still blocks tokenizing.
                            errorMessageNotValidValue = model.errorMessage ?: ""
                        }
                    }
                }

                // Skip tokenization when a value fails validation; the result is still reported
                if (errorMessageNotValidValue != null)  return@let

                val listEnableTokenized = collected.filter {
                    it.value.enableTokenization
                }

                // Keys are tokenized one after another. A failing key does not stop later keys,
                // and their tokens still enter the map even when the result is not Success.
                for ((key, item) in listEnableTokenized) {
                    when (val result = TokenizeUseCase(TokenizerConfig.dataRepository)
                        .tokenize(token, item.text, item.volatile)) {
                        is TokenizeSuccess -> {
                            listTokenizedData[key] = result.token
                        }
                        is TokenizeError -> {
                            errorCode = result.error
                            errorMessage = result.message

                        }
                        is TokenizeInvalidToken -> {
                            invalidToken = true
                            errorMessage = result.message
                        }
                        is NetworkError -> {
                            // This case carries no message, so it only decides the result when no
                            // other error message was set.
                            networkError = true
                        }
                    }
                }

                val listNotEnableTokenized = collected.filter {
                    !it.value.enableTokenization
                }
                listNotEnableTokenized.forEach { (key, value) ->
                    listTokenizedData[key] = value.text
                }
            }

            val notValidValue = errorMessageNotValidValue
            val message = errorMessage
            // The result follows a fixed priority: validation failure, invalid token, any message,
            // network error, then Success with a copy of the map. Example: if one key hits
            // NetworkError and another TokenizeError, the result is Error.
            val result = when {
                notValidValue != null -> TRResult.ValueNoValid(notValidValue)
                invalidToken -> TRResult.InvalidToken(message ?: "")
                message != null -> TRResult.Error(errorCode ?: "unexpected_error",
                    message)
                networkError -> TRResult.NetworkError
                else -> TRResult.Success(listTokenizedData.toMap())
            }
            trResult(result)
        }
    }

    internal fun validateTextWithRegex(text: String, pattern: String): Boolean {
        // The pattern is compiled on every call. matches must cover the whole text, so "12a" fails
        // "[0-9]+".
        val regex = Regex(pattern)
        return regex.matches(text)
    }

    public sealed class TRResult {
        public data class Success(val listTokenizedData : Map<String, String>) : TRResult()
        public data class ValueNoValid(val errorMessage: String) : TRResult()
        public data class InvalidToken(val message: String) : TRResult()
        public data class Error(val error: String, val message: String) : TRResult()
        public data object NetworkError : TRResult()
    }

}
