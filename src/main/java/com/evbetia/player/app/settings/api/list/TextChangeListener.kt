/*
 * Extension functions turn a TextWatcher into a lambda that runs after each edit, and use it to
 * keep an EditText and a MutableLiveData<String> in two-way sync.
 */
package com.evbetia.player.app.settings.api.list

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

fun EditText.changeListener(listener: (text: Editable) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable) {
            listener(s)
        }

    })
}

fun EditText.linkToLiveData(
    owner: LifecycleOwner, liveData: MutableLiveData<String>
) {
    changeListener {
        val newText = it.toString()
        // Each direction checks for equality before writing, so an update from one side does not
        // echo back and trigger the other side in a loop; postValue applies the value later, so
        // the check compares against the value already set.
        if (newText != liveData.value) {
            liveData.postValue(newText)
        }
    }
    liveData.observe(owner, { if (it != text.toString()) setText(it) })
}
