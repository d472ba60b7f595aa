/*
 * A callback that receives a FieldState; as a fun interface, it can be passed as a lambda.
 */
package com.belrirel.tokenizer.views.models

fun interface OnFieldStateChangeListener {
    fun onStateChange(state: FieldState)
}
