/*
 * A TokenizerException subtype carrying only its message; callers can tell it apart by type.
 */
package exceptions

class NetworkError(message: String): TokenizerException(message)
