package errors

/**
 * error holds the HTTP code and a category, such as "404 client_error".
 */
internal data class TokenizeError(val error: String, val message: String) : ErrorBase() {
    // Printed under the result's short name.
    override fun toString(): String = "Error(error=$error, message=$message)"
}
