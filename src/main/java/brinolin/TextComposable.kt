/*
 * Holds every argument of one TRText call and replays it when invoked inside composition. This
 * lets a read-only text call travel as a value and be run later. It keeps no state and computes
 * nothing; each value is fixed at construction.
 */
package brinolin

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit

import com.belrirel.tokenizer.TokenRevealer
import com.belrirel.tokenizer.views.compose.TRText
import com.belrirel.tokenizer.views.models.RegexReplaceField

internal class TextComposable(
    private val revealer: TokenRevealer,
    private val modifier: Modifier,
    private val text: String,
    private val hint: String,
    private val enabled: Boolean,
    private val color: Color,
    private val background: Color,
    private val fontWeight: FontWeight?,
    private val fontFamily: FontFamily?,
    private val textAlign: TextAlign?,
    private val letterSpacing: TextUnit,
    private val maxLines: Int,
    private val singleLine: Boolean,
    private val minLines: Int,
    private val onTextLayout: (TextLayoutResult) -> Unit,
    private val style: TextStyle,
    private val field: RegexReplaceField
) {
    /**
     * Arguments are passed by position, so they must stay in TRText's parameter order. Swapping
     * two fields of the same type, such as maxLines and minLines, or color and background, would
     * still compile but render wrongly.
     */
    @Composable
    operator fun invoke() {
        TRText(revealer, modifier, text, hint, enabled, color, background, fontWeight, fontFamily, textAlign, letterSpacing, maxLines, singleLine, minLines, onTextLayout, style, field)
    }
}
