package com.zaldara.smart.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

/**
 * An ImageView that shows its image inside the largest circle that fits its bounds (the user's
 * avatar).
 */
class RoundImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    private val circle = Path()

    override fun onDraw(canvas: Canvas) {
        // The path is rebuilt on every draw because the view's size can change. The one Path
        // object is reused, so onDraw allocates nothing.
        circle.reset()
        circle.addCircle(width / 2f, height / 2f, minOf(width, height) / 2f, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(circle)
        super.onDraw(canvas)
        canvas.restore()
    }
}
