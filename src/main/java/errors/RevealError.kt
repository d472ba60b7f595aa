package errors

/**
 * error holds the HTTP code and a category, such as "500 server_error".
 */
internal data class RevealError(val error: String, val message: String) :
    AbstractBase() {
    // Printed under the result's short name.
    override fun toString(): String = "Error(error=$error, message=$message)"
}
