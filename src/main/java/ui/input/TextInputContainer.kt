package ui.input

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * The container of an input field, whose child is a text view that takes input.
 */
abstract class TextInputContainer(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : ChildViewContainer<TextView>(context, attrs, defStyleAttr)
