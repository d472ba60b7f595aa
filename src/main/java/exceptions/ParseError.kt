/*
 * A TokenizerException subtype with only a message, distinguishable from the others by its class.
 */
package exceptions

class ParseError(message: String): TokenizerException(message)
