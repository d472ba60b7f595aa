/*
 * A TokenizerException subtype that holds just its message and differs only in type.
 */
package exceptions

class TimeoutError(message: String): TokenizerException(message)
