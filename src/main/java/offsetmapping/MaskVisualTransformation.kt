package offsetmapping

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Shows the text through a mask: each '#' takes the next character, any other mask character is
 * shown as it is between them. Nothing follows the last character; characters beyond the mask's
 * '#' slots are not shown.
 */
internal class MaskVisualTransformation(@JvmField val mask: String) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val masked = StringBuilder()
        var index = 0
        for (char in mask) {
            if (index >= text.length) break
            masked.append(if (char == '#') text[index++] else char)
        }
        val shown = masked.toString()
        return TransformedText(AnnotatedString(shown), MaskedOffsetMapping(this, shown, text.text))
    }
}
