/*
 * Draws a step plot of timed voltage readings over a window of sweep milliseconds that ends at the
 * newest point, on a black background with a labelled grid. Callers set the vertical window with
 * setRange (shift_mv ± range_mv, in mV) and the data with setPoints, and only the background is
 * drawn while sweep is 0. onDraw first works out the margins from the text size, then calls
 * drawGrid and drawData, and both map values to pixels with plotToScreenX and plotToScreenY, which
 * read those margins. points refers to the caller's deque, and drawData iterates over a copy of
 * it.
 */
package com.ellenia.measip

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import java.util.ArrayDeque
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

class TimeLogView @JvmOverloads constructor(context: Context, attrs: AttributeSet?=null, defStyleAttr: Int=0) : View(context, attrs, defStyleAttr) {
    /**
     * The margins are recomputed on every onDraw before any drawing, and both mapping functions
     * depend on them.
     */
    private var margin_top : Int = 0
    private var margin_bottom : Int = 0
    private var margin_left : Int = 0
    private var margin_right : Int = 0

    private var range_mv: Float = 500f
    private var shift_mv: Float = 0f
    private var points = ArrayDeque<TimedMeasurement>()
    /**
     * Width of the time window in ms. Zero turns plotting off.
     */
    private var sweep: Int = 0

    /**
     * The canvas argument is not used. Text size and typeface come from a throwaway TextView
     * styled with the Large appearance, and the text is right-aligned.
     */
    private fun createTextPaint(canvas: Canvas): Paint {
        var paint = Paint()
        val dummy = TextView(context)
        dummy.setTextAppearance(context, R.style.TextAppearance_AppCompat_Large)

        paint.color = Color.WHITE
        paint.setTextSize(dummy.textSize)
        paint.typeface = dummy.typeface
        paint.textAlign = Paint.Align.RIGHT

        return paint
    }
    /**
     * Puts the newest timestamp at the right edge of the plot area and a point sweep ms older at
     * the left margin. Example: width 1000 with margins 100 and 50 gives 850 px, so a point
     * sweep/2 older lands at 100 + 425 = 525. points must not be empty, because points.last throws
     * on an empty deque.
     */
    private fun plotToScreenX(x: Long, rect: Rect): Float {
        val w = (rect.width() - margin_right - margin_left) * (1f - (points.last.timestamp.time - x).toFloat()/sweep)
        return margin_left + w
    }
    /**
     * Linear mapping where shift_mv - range_mv sits at the bottom margin and shift_mv + range_mv
     * at the top. With range 500 and shift 0, the value 0 lands in the middle.
     */
    private fun plotToScreenY (y: Double, rect: Rect): Float {
        val min = shift_mv - range_mv;
        val h = (rect.height() - margin_top - margin_bottom) * (1.0 - (y - min)/(shift_mv + range_mv - min))
        return (margin_top + h).toFloat()
    }
    private fun drawGrid(canvas: Canvas, textHeight: Float) {
        val xLabels_n = 5f
        // Example: with sweep 3000, log10 is 3.48, so the step is 1000, xStart is 3 and the ticks
        // are 3000, 2250, 1500, 750, 0. With sweep 2500, xStart is still 3, so the first tick
        // falls left of the plot area.
        val xDelta_n = floor(log10(sweep.toFloat())).toFloat()
        val xDelta = 10f.pow(xDelta_n)
        val xStart = ceil(sweep/xDelta).toFloat()
        val xTicks = floatArrayOf(xStart*xDelta*1f, xStart*xDelta*0.75f, xStart*xDelta*0.5f, xStart*xDelta*0.25f, xStart*xDelta*0f)

        // Example: with range 500 the span is 1000 and yDelta is 1000. That fits only once (fewer
        // than 3), so yDelta drops to 100. The step of 100 is under 1000/5 = 200, so the next try
        // of 200 is used, giving lines at -400, -200, 0, 200 and 400.
        val yDelta_n = floor(log10((2f*range_mv)).toFloat()).toFloat()
        var yDelta = 10f.pow(yDelta_n)
        val yActualRange_n = ceil((2f*range_mv)/yDelta).toFloat()
        // Labels switch to volts once the half-range reaches 1000 mV.
        val use_unitsV = range_mv >= 1000f
        if (yActualRange_n < 3) yDelta /= 10f

        // Pick a step of 1, 2 or 5 units so that there are at most 5 horizontal grid lines
        var yOffset_n = 1f
        var yDeltaToDraw = yOffset_n*yDelta

        if (!(yDeltaToDraw >= (2f* range_mv)/xLabels_n)) {
            yOffset_n = 2f
            yDeltaToDraw = yOffset_n*yDelta
            if (!(yDeltaToDraw >= (2f* range_mv)/xLabels_n)) {
                yOffset_n = 5f
                yDeltaToDraw = yOffset_n*yDelta
            }
        }

        val ini = shift_mv - range_mv
        val fin = shift_mv + range_mv
        // These are the first and last multiples of the step that lie inside the window.
        var iteration = ceil(ini/yDeltaToDraw).toInt()
        val iteration_fin = floor(fin/yDeltaToDraw).toInt()

        var gridPaint = Paint()
        gridPaint.style = Paint.Style.STROKE
        gridPaint.strokeWidth = 2f
        gridPaint.setColor(Color.GRAY)
        // This is the same Paint object as gridPaint, so the grid lines are also drawn at stroke
        // width 1.
        val textPaint = gridPaint
        textPaint.strokeWidth=1f
        val textPaint_Y = createTextPaint(canvas)
        val textPaint_X = createTextPaint(canvas)
        textPaint_X.textAlign = Paint.Align.CENTER
        // The guard skips drawing when no multiple fits. Because of the post-increment, the last
        // line drawn is iteration_fin.
        if(iteration <= iteration_fin)
        do {
            val y_pos_src = (iteration*yDeltaToDraw).toDouble()
            val y_pos_d = plotToScreenY(y_pos_src, canvas.clipBounds)
            canvas.drawLine (margin_left.toFloat(), y_pos_d, canvas.clipBounds.right.toFloat() - margin_right, y_pos_d, textPaint)
            // Volts get two decimals when the half-range is under 2 V and are cut to whole numbers
            // above that. mV get one decimal only when the half-range is under 2 mV.
            val text = if (use_unitsV) {
                if (range_mv/1000f < 2f) {
                    String.format("%.2f", y_pos_src / 1000.0) + " " + resources.getString(R.string.Volts)
                } else (y_pos_src / 1000.0).toInt().toString() + " " + resources.getString(R.string.Volts)
            } else {
                if (range_mv < 2) {
                    String.format("%.1f", y_pos_src) + " " + resources.getString(R.string.milliVolts)
                } else (y_pos_src).toInt().toString() + " " + resources.getString(R.string.milliVolts)
            }
            // The label is right-aligned at 90% of the left margin, and textHeight/4 moves it down
            // near the line.
            canvas.drawText(text, canvas.clipBounds.left + 0.9f*margin_left, y_pos_d + textHeight/4, textPaint_Y)
        } while(iteration++ < iteration_fin)

        // Without a point there is no newest timestamp to count from.
        if (points.size > 0) for (i in 0..4) {
            // Each tick sits xTicks[i] ms before the newest point. Only even i (the full, half and
            // zero ticks) get a label.
            val x_pos_src = (this.points.last.timestamp.time - xTicks[i].toLong())
            val x_pos_d = plotToScreenX(x_pos_src, canvas.clipBounds)
            canvas.drawLine (x_pos_d, canvas.clipBounds.top.toFloat() + margin_top, x_pos_d, canvas.clipBounds.bottom.toFloat() - margin_bottom, textPaint)
            if (i % 2 != 0) continue
            canvas.drawText(xTicks[i].toInt().toString() +" "+ resources.getString(R.string.ms), x_pos_d, canvas.clipBounds.bottom - textHeight/4, textPaint_X)
        }
        if (points.size > 0) {
            // Shows the latest reading, right-aligned so it ends at the newest point's x, in V or
            // mV to match the axis.
            val text = if (range_mv >= 1000f)
                "Umn = " + String.format("%.2f", this.points.last.value/1000f) + " " + resources.getString(R.string.Volts)
            else "Umn = " + String.format("%.2f", this.points.last.value) + " " + resources.getString(R.string.milliVolts)
            canvas.drawText (text, plotToScreenX (this.points.last.timestamp.time, canvas.clipBounds), canvas.clipBounds.top + textHeight, textPaint_Y)
        }
    }

    private fun drawData (canvas: Canvas) {
        var plotPaint = Paint()
        plotPaint.style = Paint.Style.FILL_AND_STROKE
        plotPaint.strokeWidth = 4f
        plotPaint.setColor(Color.GREEN)
        var previousPoint: TimedMeasurement? = null
        // Iterates over a copy of the deque, which the caller still holds.
        var points_seq = points.clone()
        // Step plot: horizontal segment at the newer value, then a vertical one at the older timestamp
        for (point in points_seq) {
            if (previousPoint != null) {
                canvas.drawLine (plotToScreenX(point.timestamp.time, canvas.clipBounds), plotToScreenY(point.value.toDouble(), canvas.clipBounds), plotToScreenX(previousPoint.timestamp.time, canvas.clipBounds), plotToScreenY(point.value.toDouble(), canvas.clipBounds), plotPaint)
                canvas.drawLine (plotToScreenX(previousPoint.timestamp.time, canvas.clipBounds), plotToScreenY(previousPoint.value.toDouble(), canvas.clipBounds), plotToScreenX(previousPoint.timestamp.time, canvas.clipBounds), plotToScreenY(point.value.toDouble(), canvas.clipBounds), plotPaint)
            }
            previousPoint = point
        }
        if (points_seq.size > 0) {
            // The first element's value is held flat out to the left margin.
            canvas.drawLine (plotToScreenX(points_seq.first.timestamp.time, canvas.clipBounds), plotToScreenY(points_seq.first.value.toDouble(), canvas.clipBounds), margin_left.toFloat(), plotToScreenY(points_seq.first.value.toDouble(), canvas.clipBounds), plotPaint)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val clipBoundsRectF = RectF(canvas.clipBounds)
        var paint = Paint()
        paint.color = Color.BLACK
        paint.style = Paint.Style.FILL
        canvas.drawRect(clipBoundsRectF, paint)

        // sweep stays 0 until setPoints gives a positive value.
        if (this.sweep > 0) {
            // Create a paint with settings to draw text
            val textPaint = createTextPaint(canvas)
            val textHeight = (textPaint.descent() - textPaint.ascent())
            // The margins are sized from sample strings, not from the labels actually drawn.
            val padding_y = textPaint.measureText("+500 mV")
            val padding_x = textPaint.measureText("ms")

            // The top and bottom margins leave room for one line of text. The left margin fits a y
            // label, and the right one fits the ms unit.
            margin_top = (1.2 * textHeight).toInt()
            margin_bottom = margin_top
            margin_left = (1.1 * padding_y).toInt()
            margin_right = (1.4 * padding_x).toInt()

            drawGrid(canvas, textHeight)

            drawData(canvas)
        }
}

    /**
     * The new values take effect on the next draw.
     */
    fun setRange(range_mv: Float, shift_mv: Float) {
        this.range_mv = range_mv
        this.shift_mv = shift_mv
    }

    /**
     * Keeps the caller's deque itself, not a copy. setWillNotDraw(false) makes sure onDraw is
     * called for this view.
     */
    fun setPoints(sweep: Int, points: ArrayDeque<TimedMeasurement>) {
        this.sweep = sweep
        this.points = points
        setWillNotDraw(false)
    }
}
