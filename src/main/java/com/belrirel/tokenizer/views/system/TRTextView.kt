/*
 * Provides TypedArray helpers and a text widget that wraps an AppCompatTextView child and forwards
 * each setter to that child. The init block reads the TRTextView styled attributes in a fixed
 * order. The appearance is applied before the size, the font family before the text style, and the
 * input type after both, since it restores the typeface it may reset. setText keeps the inherited
 * value in step with the displayed text, and showDataRevealed swaps the display between that value
 * and the hint.
 */
package com.belrirel.tokenizer.views.system

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.InputType
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import androidx.annotation.ColorInt
import androidx.annotation.StyleRes
import androidx.annotation.StyleableRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.getFloatOrThrow
import com.belrirel.tokenizer.R
import ui.input.ChildViewContainer
import com.belrirel.tokenizer.views.models.RegexReplaceField

/**
 * Fallback for the gravity attribute: horizontally at the start and vertically centred.
 */
const val DEFAULT_GRAVITY = Gravity.START or Gravity.CENTER_VERTICAL

/**
 * API 26 and up resolve the font resource. Older versions read the attribute as a family name and
 * build a normal-style typeface from it, giving null when the attribute is absent.
 */
internal fun TypedArray.getFontOrNull(@StyleableRes id: Int): Typeface? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        getFont(id)
    } else {
        getString(id)?.let { Typeface.create(it, Typeface.NORMAL) }
    }

/**
 * getFloatOrThrow throws when the attribute is undefined, so any exception becomes null and the
 * caller skips letter spacing.
 */
internal fun TypedArray.getFloatOrNull(@StyleableRes id: Int): Float? =
    try {
        getFloatOrThrow(id)
    } catch (ignore: Exception) {
        null
    }

/**
 * Obtains the styled attributes, passes them to [block] and recycles them afterwards.
 */
internal fun Context.getStyledAttributes(
    attributeSet: AttributeSet?,
    styleArray: IntArray,
    block: TypedArray.() -> Unit
) {
    val array = obtainStyledAttributes(attributeSet, styleArray)
    array.block()
    // Recycling hands the array back to the system, so block must not keep a reference to it.
    array.recycle()
}

class TRTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ChildViewContainer<AppCompatTextView>(context, attrs, defStyleAttr) {

     /**
      * Set only in init, and only when both the regexPattern and regexReplacement attributes are
      * present; otherwise it stays null.
      */
     internal var regexReplaceField: RegexReplaceField? = null

     /**
     * @see android.R.attr.gravity
     */
    fun setGravity(gravity: Int) {
        view.gravity = gravity
    }

    /**
     * @see android.R.attr.hint
     */
    fun setHint(text: CharSequence?) {
        view.hint = text
    }

    /**
     * @see android.R.attr.textColor
     */
    fun setTextColor(@ColorInt color: Int) {
        view.setTextColor(color)
    }

    /**
     * @see android.R.attr.fontFamily
     */
    fun getTypeface(): Typeface? = view.typeface

    /**
     * @see android.R.attr.fontFamily
     */
    fun setTypeface(typeface: Typeface) {
        view.typeface = typeface
    }

    /**
     * @see android.R.attr.typeface
     * @see android.R.attr.textStyle
     */
    fun setTypeface(tf: Typeface?, style: Int) {
        // Typeface.create with a null tf applies the style to the default family.
        val typeface = when (style) {
            // Any other style gives the default bold typeface and discards tf.
            Typeface.NORMAL, Typeface.BOLD, Typeface.ITALIC, Typeface.BOLD_ITALIC -> Typeface.create(tf, style)
            else -> Typeface.DEFAULT_BOLD
        }

        this.setTypeface(typeface)
    }

    /**
     * @see android.R.attr.singleLine
     */
    fun setSingleLine(singleLine: Boolean) {
        view.isSingleLine = singleLine
    }

    /**
     * @see android.R.attr.inputType
     */
    fun setInputType(inputType: Int) {
        // Keep the typeface, setting the input type may reset it
        val typeface = view.typeface
        view.inputType = inputType
        view.typeface = typeface
    }

    /**
     * Updates the display and the inherited value together. A null text shows nothing and stores
     * an empty string.
     */
    internal fun setText(text: CharSequence?) {
        view.text = text
        value = text?.toString().orEmpty()
    }

    /**
     * @see android.R.attr.textAppearance
     */
    fun setTextAppearance(@StyleRes styleId: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setTextAppearance(styleId)
        } else {
            view.setTextAppearance(context, styleId)
        }
    }

    /**
     * @see android.R.attr.textSize
     */
    fun setTextSize(size: Float) {
        // The size is taken in pixels, matching getDimension in init, which also returns pixels.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }

    /**
     * @see android.R.attr.hintTextColor
     */
    fun setHintTextColor(@ColorInt color: Int) {
        view.setHintTextColor(color)
    }

    /**
     * @see android.R.attr.letterSpacing
     */
    fun setLetterSpacing(spacing: Float) {
        view.letterSpacing = spacing
    }

    /**
     * Builds the wrapped child, passing attrs and defStyleAttr through unchanged.
     */
    override fun createChildView(attrs: AttributeSet?, defStyleAttr: Int): AppCompatTextView {
        return AppCompatTextView(context, attrs, defStyleAttr)
    }

    init {
        // Access the child view before applying attributes
        view
        // The steps run in order, and the defaults keep the child's current or a fixed value. An
        // absent textSize keeps the size that the text appearance just set, and textStyle applies
        // to whatever typeface the fontFamily step left.
        context.getStyledAttributes(attrs, R.styleable.TRTextView) {
            // Gravity
            setGravity(getInt(R.styleable.TRTextView_android_gravity, DEFAULT_GRAVITY))
            // Appearance
            setTextAppearance(getResourceId(R.styleable.TRTextView_textAppearance, 0))
            // Text size
            setTextSize(getDimension(R.styleable.TRTextView_textSize, view.textSize))
            // Text color
            setTextColor(getColor(R.styleable.TRTextView_textColor, Color.BLACK))
            // Font family
            getFontOrNull(R.styleable.TRTextView_fontFamily)?.let {
                // Set before the textStyle step so that step reads this family through
                // getTypeface.
                setTypeface(it)
            }
            // Text style (bold, italic, bolditalic)
            setTypeface(getTypeface(), getInt(
                R.styleable.TRTextView_android_textStyle,
                Typeface.NORMAL
            ))
            // Input type
            setInputType(getInt(R.styleable.TRTextView_android_inputType, InputType.TYPE_NULL))
            // Single line
            setSingleLine(getBoolean(R.styleable.TRTextView_singleLine, false))
            // Hint
            setHint(getString(R.styleable.TRTextView_hint))
            // Hint text color
            setHintTextColor(getColor(R.styleable.TRTextView_hintTextColor, Color.GRAY))
            // Enabled
            isEnabled = getBoolean(R.styleable.TRTextView_enabled, true)
            // Letter spacing
            getFloatOrNull(R.styleable.TRTextView_letterSpacing)?.let { setLetterSpacing(it) }

            // Regex pattern and replacement, set only when both are given
            getString(R.styleable.TRTextView_regexPattern)?.let { pattern ->
                getString(R.styleable.TRTextView_regexReplacement)?.let { replacement ->
                    this@TRTextView.regexReplaceField = RegexReplaceField(pattern, replacement)
                }
            }
        }

        // Re-applies the container's current padding once the attributes are set.
        setPadding(
            paddingLeft,
            paddingTop,
            paddingRight,
            paddingBottom
        )
    }
    /**
     * true shows the value last stored by setText, and false shows the hint in its place while
     * leaving value unchanged, so revealing again restores the text. With no hint set, false shows
     * empty text.
     */
    fun showDataRevealed(show: Boolean) {
        if(show) {
            view.text = value
        } else {
            view.text = view.hint
        }
    }
    /**
     * Goes through setText so the display and the stored value are both emptied.
     */
    fun clearText(){
        setText("")
    }
}
