package com.belrirel.tokenizer

import android.os.Looper
import android.widget.EditText
import androidx.activity.ComponentActivity
import com.belrirel.tokenizer.views.system.TREditText
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A shown Activity holding the fields of test_fields.xml. */
fun fieldsActivity(): ComponentActivity =
    Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        .apply { setContentView(R.layout.test_fields) }

/** Types [text] one character at a time at the cursor, as a keyboard does. */
fun TREditText.type(text: String) = text.forEach { char ->
    (view as EditText).let { it.text.insert(it.selectionEnd, char.toString()) }
}

/** Starts a call with a result callback and runs the main looper until the result comes. */
fun <T : Any> await(start: ((T) -> Unit) -> Unit): T {
    val result = AtomicReference<T>()
    start { result.set(it) }
    return until { result.get() }
}

/** Runs the main looper until [check] gives a value. */
fun <T : Any> until(check: () -> T?): T {
    repeat(2000) {
        shadowOf(Looper.getMainLooper()).idle()
        check()?.let { return it }
        Thread.sleep(5)
    }
    throw AssertionError("nothing within 10 s")
}
