package com.ellenia.measip

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.View

/**
 * View meant to represent a voltage measurement from -1 to 1.
 * The displayed graphical element is a bar that starts from the center of the view.
 * Positive voltages get represented with a bar extending right from the center, with red color;
 * conversely negative voltages with a bar extending to the left with a Blue color.
 * The voltage model @param[value] must consist of a float, normalized to the range [-1, 1].
 */
class VoltageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {
    private var value: Float = 0F

    fun setValue(v: Float) {
        value = v
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // set the background to yellow
        val paint = Paint()
        paint.color = Color.YELLOW
        paint.style = Paint.Style.FILL
        canvas.drawPaint(paint)

        // prepare the value for displaying
        val meter = Paint()
        val rect = RectF(canvas.clipBounds)
        Log.d("MEAS_IP", "displaying value " + value)

        // left is moved to the midpoint first, so width() is already half the view; for example,
        // bounds 0..200 and value 0.5 give 100..150. Zero takes the else branch and draws nothing
        // visible.
        if (value > 0) {
            rect.left = (rect.left + rect.right) * 0.5F
            rect.right = rect.left + rect.width() * value
            meter.color = Color.RED
        } else {
            rect.right = (rect.left + rect.right) * 0.5F
            // This mirrors the positive case: with value -0.5, right becomes 100 and left becomes
            // 100 + 100 * -0.5 = 50. Values outside [-1, 1] extend past the half.
            rect.left = rect.right + rect.width() * value
            meter.color = Color.BLUE
        }

        meter.style = Paint.Style.FILL
        canvas.drawRect(rect, meter)

        // draw outer rectangle
        val background = RectF(canvas.clipBounds)
        meter.style = Paint.Style.STROKE
        meter.color = Color.GRAY
        canvas.drawRect(background, meter)

        // draw cross
        val brush = Paint()
        // Each arm is a quarter of the height. A lone horizontal arm at 25% of the width forms a
        // minus sign, and both arms at 75% form a plus sign.
        val armLength = background.height() * 0.25F
        brush.color = Color.BLACK
        brush.style = Paint.Style.STROKE
        brush.strokeWidth = context.resources.getDimensionPixelSize(R.dimen.stroke_width)
                .toFloat() //fixme: use dip instead of Pixel?
        // horizontal arm
        canvas.drawLine(
                background.left + background.width() * 0.25F - armLength,
                background.top + background.height() * 0.5F,
                background.left + background.width() * 0.25F + armLength,
                background.top + background.height() * 0.5F,
                brush)

        // vertical arm
        canvas.drawLine(
                background.left + background.width() * 0.75F,
                background.top + background.height() * 0.5F - armLength,
                background.left + background.width() * 0.75F,
                background.top + background.height() * 0.5F + armLength,
                brush)

        // horizontal arm
        canvas.drawLine(
                background.left + background.width() * 0.75F - armLength,
                background.top + background.height() * 0.5F,
                background.left + background.width() * 0.75F + armLength,
                background.top + background.height() * 0.5F,
                brush)
    }
}
