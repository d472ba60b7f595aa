/*
 * A TokenizerException subtype carrying a message alone, caught by its type.
 */
package exceptions

class UnknownError(message: String): TokenizerException(message)
