package errors

/**
 * Returned when the repository reports a TimeoutError, which comes from HTTP 401.
 */
internal data class RevealInvalidToken(val message: String) : AbstractBase() {
    // Printed under the result's short name.
    override fun toString(): String = "InvalidToken(message=$message)"
}
