/*
 * Shifts offsets by one across a fixed point: original offsets above 1 gain one, transformed
 * offsets above 2 lose one, and each is clamped to its text's length.
 */
package offsetmapping;

import androidx.compose.ui.text.input.OffsetMapping;

public final class SimpleOffsetMapping implements OffsetMapping {
    public final String originalText;
    public final String transformedText;

    public SimpleOffsetMapping(String originalText, String transformedText) {
        this.originalText = originalText;
        this.transformedText = transformedText;
    }

    public int originalToTransformed(int offset) {
        int result = offset;
        // Offset 1 stays 1, while offset 2 becomes 3.
        if (offset > 1) {
            result++;
        }
        return Math.min(result, transformedText.length());
    }

    public int transformedToOriginal(int offset) {
        int result = offset;
        // Offset 3 maps back to 2, while 2 stays 2.
        if (offset > 2) {
            result--;
        }
        return Math.min(result, originalText.length());
    }
}
