/*
 * Turns the repository's tokenize outcome into one ErrorBase result: TokenizeSuccess with the new
 * token, or an error result chosen by the ErrorResult's exception type. The volatile flag is
 * passed through unchanged to the repository's request.
 */
package errors

import com.belrirel.tokenizer.domain.repositories.APTRepository
import exceptions.ErrorResult
import exceptions.NetworkError
import exceptions.NotFoundError
import exceptions.ParseError
import exceptions.SuccessResult
import exceptions.TimeoutError
import exceptions.UnknownError
import token.TokenHolder

internal class TokenizeUseCase(private val aptRepository: APTRepository) {
    suspend fun tokenize(accessToken: String, value: String, volatile: Boolean): ErrorBase {
        // The same mapping as RevealUseCase.reveal, with the Tokenize result types.
        return when (val result = aptRepository.tokenize(accessToken, value, volatile)) {
            is SuccessResult -> {
                // The success payload is read as a TokenHolder, which TokenRepositoryImpl puts
                // there.
                TokenizeSuccess((result.data as TokenHolder).token)
            }

            else -> {
                // Any result that is not a SuccessResult is read as an ErrorResult. In every
                // branch a null exception message becomes "".
                when ((result as ErrorResult).exception) {
                    is NetworkError -> errors.NetworkError.INSTANCE
                    is NotFoundError -> TokenizeError(
                        error = "${result.code} client_error",
                        message = result.exception.message ?: ""
                    )

                    is ParseError -> {
                        // From TokenRepositoryImpl, any 5xx arrives as ParseError. For example,
                        // 500 gives error "500 server_error".
                        TokenizeError(
                            error = "${result.code} server_error",
                            message = result.exception.message ?: ""
                        )
                    }

                    is UnknownError -> {
                        // An IOException-free failure caught before any response has code 0,
                        // giving "0 unexpected_error".
                        TokenizeError(
                            error = "${result.code} unexpected_error",
                            message = result.exception.message ?: ""
                        )
                    }

                    is TimeoutError -> {
                        // Only an HTTP 401 from TokenRepositoryImpl reaches this branch.
                        TokenizeInvalidToken(message = result.exception.message ?: "")
                    }

                    else -> {
                        // Unlisted exception types share UnknownError's text.
                        TokenizeError(
                            error = "${result.code} unexpected_error",
                            message = result.exception.message ?: ""
                        )
                    }
                }
            }
        }
    }
}
