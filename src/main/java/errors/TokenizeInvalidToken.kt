package errors

/**
 * Returned when the repository reports a TimeoutError, which comes from HTTP 401.
 */
internal data class TokenizeInvalidToken(val message: String) : ErrorBase() {
    // Printed under the result's short name.
    override fun toString(): String = "InvalidToken(message=$message)"
}
