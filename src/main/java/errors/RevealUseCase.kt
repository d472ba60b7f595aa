/*
 * Turns the repository's reveal outcome into one AbstractBase result for the caller. A
 * SuccessResult becomes RevealSuccess with the revealed value. An ErrorResult becomes an error
 * result chosen by its exception type, with the HTTP code written into the error text.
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
import reveal.Reveal

internal class RevealUseCase(private val aptRepository: APTRepository) {
    suspend fun reveal(accessToken: String, tokenizedData: String): AbstractBase {
        return when (val result = aptRepository.reveal(accessToken, tokenizedData)) {
            is SuccessResult -> {

                // The success payload is read as a Reveal, which TokenRepositoryImpl puts there.
                RevealSuccess(value = (result.data as Reveal).value)
            }

            else -> {
                // Any result that is not a SuccessResult is read as an ErrorResult. In every
                // branch a null exception message becomes "".
                when ((result as ErrorResult).exception) {
                    is NetworkError -> errors.NetworkError.INSTANCE
                    is NotFoundError -> RevealError(
                        error = "${result.code} client_error",
                        message = result.exception.message ?: ""
                    )

                    is ParseError -> {
                        // From TokenRepositoryImpl, an HTTP 503 arrives as ParseError and gives
                        // error "503 server_error".
                        RevealError(
                            error = "${result.code} server_error",
                            message = result.exception.message ?: ""
                        )
                    }

                    is UnknownError -> {
                        // An exception caught without a response has code 0, so error reads "0
                        // unexpected_error".
                        RevealError(
                            error = "${result.code} unexpected_error",
                            message = result.exception.message ?: ""
                        )
                    }

                    is TimeoutError -> {
                        // TokenRepositoryImpl sends TimeoutError only for HTTP 401, so that status
                        // ends here.
                        RevealInvalidToken(message = result.exception.message ?: "")
                    }

                    else -> {
                        // Other exception types get the same text as UnknownError.
                        RevealError(
                            error = "${result.code} unexpected_error",
                            message = result.exception.message ?: ""
                        )
                    }
                }
            }
        }
    }
}
