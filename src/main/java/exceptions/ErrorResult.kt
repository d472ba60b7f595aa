/*
 * Pairs a numeric code with a TokenizerException; toString prints it as Error.
 */
package exceptions

data class ErrorResult(
    val code: Int,
    val exception: TokenizerException
): ModelBase() {
    override fun toString(): String = "Error(code=$code, exception=$exception)"
}
