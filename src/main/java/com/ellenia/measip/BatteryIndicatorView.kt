/*
 * Draws a horizontal gauge: a gray background, a colored bar whose length follows the value from
 * setValue, and a black outline drawn last over the bar. setValue triggers a redraw, and until a
 * positive value arrives only the background and outline show.
 */
package com.ellenia.measip

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class BatteryIndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var value: Float = -1f

    public fun setValue(v: Float) {
        value = v;
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val p = Paint()
        var r = RectF(canvas.clipBounds)
        p.style = Paint.Style.FILL
        p.color = Color.GRAY
        canvas.drawRect(r, p)
        if (value > 0) {
            r = RectF(canvas.clipBounds)
            // Maps 10.5 to an empty bar and 13.3 to full width, so 11.9 gives (11.9 - 10.5) / 2.8,
            // which is half the width.
            r.right = r.left + r.width() * (value - 10.5f) / (13.3f - 10.5f)
            // Red below 11, yellow from 11 up to 12, green from 12 up, so 11.9 is yellow.
            if (value < 11) {
                p.color = Color.RED
            } else if (value < 12) {
                p.color = Color.YELLOW
            } else {
                p.color = Color.GREEN
            }
            p.style = Paint.Style.FILL
            canvas.drawRect(r, p)
        }
        r = RectF(canvas.clipBounds)
        p.style = Paint.Style.STROKE
        p.color = Color.BLACK
        canvas.drawRect(r, p)
    }
}
