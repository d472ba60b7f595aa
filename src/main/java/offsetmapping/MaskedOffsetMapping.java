/*
 * Maps cursor offsets between raw input and its masked display by walking the mask string held by
 * the transformation, and clamps each result to the length of the matching text.
 */
package offsetmapping;

import androidx.compose.ui.text.input.OffsetMapping;

public final class MaskedOffsetMapping implements OffsetMapping {
    public final MaskVisualTransformation transformation;
    public final String originalText;
    public final String transformedText;

    public MaskedOffsetMapping(MaskVisualTransformation transformation, String transformedText, String originalText) {
        this.transformation = transformation;
        this.transformedText = transformedText;
        this.originalText = originalText;
    }

    // '#' in the mask marks a position taken by an input character
    public int originalToTransformed(int offset) {
        int count = 0;
        int result = 0;
        int length = transformation.mask.length();
        // Advances one display position per mask character until offset input characters are
        // passed; for mask "(##) ##" and offset 2 the loop stops at i=3 with result 3.
        for (int i = 0; i < length; i++) {
            if (count == offset) {
                break;
            }
            if (transformation.mask.charAt(i) == '#') {
                count++;
            }
            result++;
        }
        return Math.max(0, Math.min(result, transformedText.length()));
    }

    public int transformedToOriginal(int offset) {
        int result = 0;
        int length = transformation.mask.length();
        // Counts the input slots before display position offset; for "(##) ##" and offset 3 this
        // gives 2.
        for (int i = 0; i < length && i != offset; i++) {
            if (transformation.mask.charAt(i) == '#') {
                result++;
            }
        }
        return Math.max(0, Math.min(result, originalText.length()));
    }
}
