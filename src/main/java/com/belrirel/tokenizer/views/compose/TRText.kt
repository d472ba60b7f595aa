/*
 * Shows a revealed value in Compose. The public TRText gives every styling parameter a default and
 * forwards all of them to TextComposable, whose result is invoked immediately. The internal
 * overload of the same name does the drawing: it looks up the path in the revealer's revealed
 * data, optionally masks the value with a regex, and falls back to the hint while nothing is
 * revealed.
 */
package com.belrirel.tokenizer.views.compose

import androidx.compose.foundation.background
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import brinolin.TextComposable
import brinolin.TextLayoutIgnorer
import com.belrirel.tokenizer.TokenRevealer
import com.belrirel.tokenizer.views.models.RegexReplaceField

/**
 * Shows the value that [tokenRevealer] revealed for [contentPath], [hint] until then. With a
 * replacement in [field] the value is masked, as TRTextView does with regexPattern and
 * regexReplacement.
 */
@Composable
fun TRText(
    tokenRevealer: TokenRevealer,
    contentPath: String,
    modifier: Modifier = Modifier,
    hint: String = "",
    enabled: Boolean = true,
    color: Color = Color.Unspecified,
    background: Color = Color.Transparent,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    textAlign: TextAlign? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    singleLine: Boolean = false,
    minLines: Int = 1,
    onTextLayout: (TextLayoutResult) -> Unit = TextLayoutIgnorer,
    style: TextStyle = LocalTextStyle.current,
    field: RegexReplaceField = RegexReplaceField("")
) {
    // The arguments are in the internal overload's order, where modifier comes before the path,
    // not in this function's own order.
    TextComposable(tokenRevealer, modifier, contentPath, hint, enabled, color, background, fontWeight,
        fontFamily, textAlign, letterSpacing, maxLines, singleLine, minLines, onTextLayout, style, field)()
}

/**
 * Unlike the public overload, every parameter here is required, and text is the content path
 * looked up in listRevealedData, not the text that gets displayed.
 */
@Composable
internal fun TRText(
    revealer: TokenRevealer,
    modifier: Modifier,
    text: String,
    hint: String,
    enabled: Boolean,
    color: Color,
    background: Color,
    fontWeight: FontWeight?,
    fontFamily: FontFamily?,
    textAlign: TextAlign?,
    letterSpacing: TextUnit,
    maxLines: Int,
    singleLine: Boolean,
    minLines: Int,
    onTextLayout: (TextLayoutResult) -> Unit,
    style: TextStyle,
    field: RegexReplaceField
) {
    // Read from the revealer's state, so a reveal that completes later recomposes this text.
    val value = revealer.listRevealedData[text]
    // The text is chosen in three steps. With no revealed value the hint is shown, even when a
    // replacement is set. With a value and a null replacement the value is shown as is. Otherwise
    // every match of the pattern is replaced: for "4111111111111111", the pattern "\d(?=\d{4})"
    // with "*" gives twelve stars followed by "1111". singleLine overrides maxLines with 1. When
    // enabled is false, only the disabled semantics flag is added; the text still shows.
    Text(
        text = value?.let { revealed ->
            field.replacement?.let { Regex(field.pattern).replace(revealed, it) } ?: revealed
        } ?: hint,
        modifier = modifier.background(background).semantics { if (!enabled) disabled() },
        color = color,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        letterSpacing = letterSpacing,
        textAlign = textAlign,
        maxLines = if (singleLine) 1 else maxLines,
        minLines = minLines,
        onTextLayout = onTextLayout,
        style = style
    )
}
