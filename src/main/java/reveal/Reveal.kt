/*
 * An immutable holder for one string value, with generated equality and copy.
 */
package reveal

data class Reveal(
    val value: String
)
