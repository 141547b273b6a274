package com.zaldara.smart.view

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo

import androidx.appcompat.widget.AppCompatEditText

/**
 * The search box of the house list: one line whose keyboard action is "search"; the page
 * listens with setOnEditorActionListener.
 */
class MySearchView(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    init {
        // As a single line, Enter cannot insert a newline, so the keyboard shows the search action
        // instead.
        setSingleLine()
        imeOptions = EditorInfo.IME_ACTION_SEARCH
    }
}
