package exceptions

/**
 * Wraps any result, null included, and prints itself as Success(data=...).
 */
data class SuccessResult(val data: Any?) : ModelBase() {
    override fun toString(): String = "Success(data=$data)"
}
