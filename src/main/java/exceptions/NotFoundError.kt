/*
 * A TokenizerException subtype adding nothing beyond its message, matched by type.
 */
package exceptions

class NotFoundError(message: String): TokenizerException(message)
