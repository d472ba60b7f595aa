package util

/**
 * Keeps the digits and puts "/" after the two month digits once a year digit follows:
 * "1225" gives "12/25", "12/2025" gives "12/2025" and "1" stays "1".
 */
internal fun formatDate(text: String): String {
    val digits = text.filter(Char::isDigit)
    return if (digits.length > 2) digits.take(2) + "/" + digits.drop(2) else digits
}

/**
 * Luhn checksum over a string of digits; false when it is empty.
 */
internal fun isValidLuhn(digits: String): Boolean {
    if (digits.isEmpty()) return false
    val sum = digits.reversed().mapIndexed { index, char ->
        val digit = char.digitToInt()
        if (index % 2 == 1) (digit * 2).let { if (it > 9) it - 9 else it } else digit
    }.sum()
    return sum % 10 == 0
}
