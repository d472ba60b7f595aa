package repository

import com.belrirel.tokenizer.data.ApiClient
import com.belrirel.tokenizer.data.models.ErrorResponse
import com.belrirel.tokenizer.data.models.collect.CollectRequest
import com.belrirel.tokenizer.data.models.reveal.RevealRequest
import com.belrirel.tokenizer.data.repositories.ErrorResponseTypeToken
import com.belrirel.tokenizer.domain.repositories.APTRepository
import com.google.gson.Gson
import com.google.gson.JsonParseException
import exceptions.ErrorResult
import exceptions.ModelBase
import exceptions.NetworkError
import exceptions.NotFoundError
import exceptions.ParseError
import exceptions.SuccessResult
import exceptions.TimeoutError
import exceptions.UnknownError
import kotlinx.coroutines.CancellationException
import reveal.Reveal
import token.TokenHolder
import java.io.IOException

/**
 * Turns every response and caught Exception into a ModelBase result, so no Exception but the
 * caller's cancellation leaves reveal or tokenize.
 */
internal class TokenRepositoryImpl(private val apiService: ApiClient) : APTRepository {

    override suspend fun reveal(accessToken: String, token: String): ModelBase {
        return try {
            val response = apiService.reveal("Bearer $accessToken", RevealRequest(token))

            if (response.isSuccessful) {
                // A successful response with no body still becomes an ErrorResult that keeps the
                // HTTP code.
                response.body()?.let {
                    SuccessResult(Reveal(it.value))
                } ?: ErrorResult(response.code(), UnknownError("Response body is null"))
            } else {
                // A missing error body is read as an empty string before parsing. An empty or
                // non-JSON body gives no ErrorResponse, and the HTTP code is kept.
                val errorBody = response.errorBody()?.string() ?: ""
                val errorResponse = parseErrorResponse(errorBody)
                mapHttpError(response.code(), errorResponse)
            }
        } catch (e: IOException) {
            // Code 0 marks failures with no HTTP response. IOException must be caught before
            // Exception, or it would end up as UnknownError.
            ErrorResult(code = 0, exception = NetworkError(e.message ?: "Network error"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ErrorResult(code = 0, exception = UnknownError(e.message ?: "Unexpected error"))
        }
    }

    override suspend fun tokenize(
        accessToken: String,
        value: String,
        volatile: Boolean
    ): ModelBase {
        return try {
            val response = apiService.tokenize(
                "Bearer $accessToken",
                CollectRequest(
                    volatile = volatile,
                    value
                )
            )

            if (response.isSuccessful) {
                response.body()?.let {
                    SuccessResult(TokenHolder(it.token))
                } ?: ErrorResult(response.code(), UnknownError("Response body is null"))
            } else {
                val errorBody = response.errorBody()?.string() ?: ""
                val errorResponse = parseErrorResponse(errorBody)
                mapHttpError(response.code(), errorResponse)
            }
        } catch (e: IOException) {
            ErrorResult(code = 0, exception = NetworkError(e.message ?: "Network error"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ErrorResult(code = 0, exception = UnknownError(e.message ?: "Unexpected error"))
        }
    }

    companion object {
        /**
         * The error body as an ErrorResponse; null when it is empty or not JSON.
         */
        private fun parseErrorResponse(errorBody: String): ErrorResponse? = try {
            Gson().fromJson<ErrorResponse>(errorBody, ErrorResponseTypeToken().type)
        } catch (e: JsonParseException) {
            null
        }

        /**
         * Example: message "" with description "expired" gives "expired"; if both are null, or
         * there is no ErrorResponse, the message is "".
         */
        private fun mapHttpError(code: Int, errorResponse: ErrorResponse?): ErrorResult {
            // Prefers a non-empty message, then falls back to the description.
            val message = errorResponse?.message?.ifEmpty { null } ?: errorResponse?.description ?: ""

            // 401 must come before 400..499 because when takes the first matching branch. For
            // example, 404 maps to NotFoundError, 503 to ParseError and 302 to UnknownError.
            return when (code) {
                401 -> ErrorResult(code, TimeoutError(message))
                in 400..499 -> ErrorResult(code, NotFoundError(message))
                in 500..599 -> ErrorResult(code, ParseError(message))

                else -> ErrorResult(code, UnknownError(message))
            }
        }
    }
}
