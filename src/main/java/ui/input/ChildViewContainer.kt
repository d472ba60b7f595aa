package ui.input

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * A container that holds one child view, made by [createChildView] from the container's own
 * attributes the first time [view] is read, and keeps a text [value] beside it.
 */
abstract class ChildViewContainer<T : View>(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : FrameLayout(context, attrs, defStyleAttr) {

    val view: T by lazy { createChildView(attrs, defStyleAttr).also { addView(it) } }

    internal var value: String = ""

    /** Enables or disables the child view with the container. */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        view.isEnabled = enabled
    }

    protected abstract fun createChildView(attrs: AttributeSet?, defStyleAttr: Int): T
}
