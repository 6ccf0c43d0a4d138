/*
 * Kotlin extensions that reduce view listener interfaces to single lambdas: one gets the checked
 * state, the other gets the text after each edit.
 */
package com.selrezo.packersmovers.utilities

import android.text.Editable
import android.text.TextWatcher
import android.widget.CompoundButton
import android.widget.EditText

fun CompoundButton.addCheckedListener(listener: (Boolean) -> Unit) {
    setOnCheckedChangeListener { _, isChecked -> listener(isChecked) }
}

fun EditText.afterTextChanged(listener: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        // A null Editable reaches the listener as the string "null", through toString.
        override fun afterTextChanged(s: Editable?) = listener(s.toString())
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
}
