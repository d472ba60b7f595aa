package errors

/**
 * Extends AbstractBase so every reveal outcome shares one return type.
 */
internal data class RevealSuccess(val value: String) : AbstractBase() {
    // Printed under the result's short name.
    override fun toString(): String = "Success(value=$value)"
}
