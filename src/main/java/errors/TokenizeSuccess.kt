package errors

/**
 * Extends ErrorBase so every tokenize outcome shares one return type.
 */
internal data class TokenizeSuccess(val token: String) : ErrorBase() {
    // Printed under the result's short name.
    override fun toString(): String = "Success(token=$token)"
}
