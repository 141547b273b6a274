package com.zaldara.smart.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window

/**
 * An action sheet: a dialog across the full width at the bottom of the screen, on a transparent
 * window, sliding in from below. themeResId 0 takes the activity's dialog theme; cancelable
 * decides whether back and a touch outside close it.
 */
class BottomDialog(context: Context, themeResId: Int, cancelable: Boolean) : Dialog(context, themeResId) {

    init {
        // This must run before any content is set, which is why it sits in init and not in
        // onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(cancelable)
        setCanceledOnTouchOutside(cancelable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.let {
            // A transparent background removes the theme's dialog frame, so only the content's own
            // background shows.
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.setGravity(Gravity.BOTTOM)
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            it.setWindowAnimations(android.R.style.Animation_InputMethod)
        }
    }
}
