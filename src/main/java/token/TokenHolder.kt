/*
 * A plain holder for one string token; it is not a data class, so equality is by identity.
 */
package token

class TokenHolder(
    val token: String,
)
