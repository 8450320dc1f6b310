/*
 * Draws a chart of paired x/y samples, joined by lines, on a black background with grids at powers
 * of ten. setPoints scans the samples for the powers of ten that bound them and stores those
 * bounds in fields. onDraw then sizes the margins from text metrics and calls drawGrid, drawData
 * and drawTitles, all of which map data to pixels through plotToScreenX and plotToScreenY. The y
 * axis uses a signed logarithmic transform that is close to linear near zero, so negative, zero
 * and positive values share one axis. The x axis is linear from zero or logarithmic, depending on
 * logScaleX.
 */
package com.ellenia.measip

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.TextView
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log
import kotlin.math.pow

/**
 * All configuration goes through the setters, and each of them except setMinExp requests a redraw;
 * setPoints must run before the first draw, because the drawing code dereferences the bounds and
 * arrays with !!.
 */
class PlotView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Samples drawn in array order; drawData indexes ys with the indices of xs, so ys must be at
     * least as long as xs.
     */
    private var ys: DoubleArray? = null
    private var xs: DoubleArray? = null
    /**
     * Floor of log10 of the smallest positive x; with max_x_power10 it spans the logarithmic x
     * axis.
     */
    private var min_x_power10: Int? = null
    private var max_x_power10: Int? = null
    private var max_x_multiplier = 0 // e.g. 6 (maximum is multiplied by that to give better range)
    /**
     * Ceil of log10 of the largest positive y, and below it of the largest magnitude among
     * negative y; each stays null when no value of that sign was given, and setPoints raises each
     * to at least -minExp.
     */
    private var max_y_power10_pos: Int? = null
    private var max_y_power10_neg: Int? = null
    /**
     * The margins are recomputed from text sizes in every onDraw and then read by both mapping
     * functions.
     */
    private var margin_top  = 0
    private var margin_bottom  = 0
    private var margin_left  = 0
    private var margin_right  = 0
    private var xtitle = ""
    private var ytitle = ""
    /**
     * The decade 10^-minExp is the lowest labelled y grid line, and 10^(-minExp-1) is the
     * threshold of the y transform.
     */
    private var minExp = 6
    private var logScaleX = false

    /**
     * Does not redraw; the new value reaches the y transform on the next draw but reaches the
     * clamp of the y exponents only on the next setPoints.
     */
    fun setMinExp(minexp: Int) {minExp = minexp}

    /**
     * Stores the samples and rebuilds every axis bound from scratch, so the bounds of earlier data
     * never carry over.
     */
    fun setPoints(xs: DoubleArray, ys: DoubleArray) {
        this.xs = xs
        this.ys = ys
        max_x_power10 = null
        min_x_power10 = null
        max_y_power10_pos = null
        max_y_power10_neg = null
        max_x_multiplier = 0
        for (x in xs) {
            // Non-positive and very large x are skipped for the bounds, although drawData still
            // plots them.
            if (x > 0 && x < 1e15) {
                // For x = 3, log10 is about 0.48, so the ceiling is 1 and the floor is 0.
                var cur_max_x_power10 = ceil(log(x, 10.0))
                var cur_min_x_power10 = floor(log(x, 10.0))
                if (max_x_power10 == null || max_x_power10!! < cur_max_x_power10) {
                    max_x_power10 = cur_max_x_power10.toInt()
                    // Multiplier in units of the next lower decade: x = 45 gives power 2 and
                    // ceil(45 / 10) = 5, so the linear axis runs from 0 to 50.
                    max_x_multiplier = ceil(x / 10.0.pow(max_x_power10!!.toDouble() - 1)).toInt()
                }
                if (min_x_power10 != null) {
                    if (min_x_power10!! > cur_min_x_power10)
                        min_x_power10 = cur_min_x_power10.toInt()
                } else
                    min_x_power10 = cur_min_x_power10.toInt()
                // find the max multiplier for the maximum power of 10
                if (x > 10.0.pow(max_x_power10!!.toDouble() - 1) * max_x_multiplier.toDouble()) {
                    max_x_multiplier = ceil(x / 10.0.pow(max_x_power10!!.toDouble() - 1)).toInt()
                }
            }
        }
        Log.d("MEAS_IP", "max_x_power10 = $max_x_power10, max_x_multiplier = $max_x_multiplier")

        // Zero matches neither branch, so it affects neither y bound.
        for (y in ys) {
            if (y > 0 && y < 1e15) {
                var cur_max_y_power10_pos = ceil(log(y, 10.0))
                if (max_y_power10_pos != null) {
                    if (max_y_power10_pos!! < cur_max_y_power10_pos)
                        max_y_power10_pos = cur_max_y_power10_pos.toInt()
                } else {
                    max_y_power10_pos = cur_max_y_power10_pos.toInt()
                }
            }
            if (y < 0 && y > -1e15) {
                var cur_max_y_power10_neg = ceil(log(-y, 10.0))
                if (max_y_power10_neg == null || max_y_power10_neg!! < cur_max_y_power10_neg)
                    max_y_power10_neg = cur_max_y_power10_neg.toInt()
            }
        }
        // Values far below the threshold, such as 1e-9 with minExp 6, would give exponent -9; the
        // clamp raises it to -6, so the grid starts at 10^-minExp.
        if (max_y_power10_pos != null && (max_y_power10_pos!! < -minExp))
            max_y_power10_pos = -minExp
        if (max_y_power10_neg != null && (max_y_power10_neg!! < -minExp))
            max_y_power10_neg = -minExp
        // With no x in (0, 1e15), the x bounds fall back to the decades 0 and 1.
        if (min_x_power10 == null) {
            Log.d("MEAS_IP", "Unexpected min_x_power10 == null")
            min_x_power10 = 0
        }
        if (max_x_power10 == null) {
            Log.d("MEAS_IP", "Unexpected max_x_power10 == null")
            max_x_power10 = min_x_power10!! + 1
        }

        invalidate()
    }

    fun setXtitle(title: String) {
        this.xtitle = title
        invalidate()
    }

    fun setYtitle(title: String) {
        this.ytitle = title
        invalidate()
    }

    fun setLogScaleX(value: Boolean) {
        this.logScaleX = value
        invalidate()
    }

    /**
     * Maps an x value to a pixel column between margin_left and width minus margin_right, working
     * in log10 space when logScaleX is set and otherwise from 0 to multiplier * 10^(power-1).
     */
    private fun plotToScreenX(xx: Double, cur_clip_bounds: Rect): Float {
        val min: Double
        val max: Double
        var x = xx
        if (logScaleX) {
            x = log(x, 10.0)
            min = min_x_power10!!.toDouble()
            max = max_x_power10!!.toDouble()
        } else {
            min = 0.0
            max = max_x_multiplier.toDouble() * 10.0.pow((max_x_power10!! - 1).toDouble())
        }
        // Linear example: the axis ends at 50, x = 25, width 1000 and margins 100 and 200 give 100
        // + 0.5 * 700 = 450.
        return (margin_left +
                (x - min) / (max - min) * (cur_clip_bounds.width() - margin_right - margin_left)).toFloat()
    }

    /**
     * Maps y through sign(y) * log10(1 + |y| / threshold) and scales the result between the
     * transformed extremes of the positive and negative decades, so values smaller than the
     * threshold stay nearly linear around zero.
     */
    private fun plotToScreenY(yy: Double, cur_clip_bounds: Rect): Float {
        val minNeg = if (max_y_power10_neg != null) (-10.0.pow(max_y_power10_neg!!.toDouble()))
            else 0.0
        val maxPos = if (max_y_power10_pos != null) 10.0.pow(max_y_power10_pos!!.toDouble())
            else 0.0
        var y = yy
        // With minExp 6 the threshold is 1e-7, one decade below the lowest labelled grid line.
        val logScaleThreshold = 10.0.pow((-minExp).toDouble() - 1)
        // Example: y = 1e-3 becomes log10(1e4 + 1), about 4.0, and y = 0 becomes 0.
        y =
            if (y > 0)
                log(y / logScaleThreshold + 1, 10.0)
            else
                -log(1 - y / logScaleThreshold, 10.0)
        val min = -log(1 - minNeg / logScaleThreshold, 10.0)
        val max = log(maxPos / logScaleThreshold + 1, 10.0)
        // The fraction is subtracted from 1 because screen y grows downward, so the largest value
        // lands at margin_top.
        return (margin_top + (1 - (y - min) / (max - min)) * (cur_clip_bounds.height() -
                margin_top - margin_bottom)).toFloat()
    }

    /**
     * Draws horizontal lines at powers of ten for each sign of y, a zero line, and vertical lines
     * for x, each labelled in the margins.
     */
    private fun drawGrid(canvas: Canvas) {
        Log.d("MEAS_IP", "Drawing grid: $min_x_power10, $max_x_power10, $max_y_power10_pos, $max_y_power10_neg")
        // Data-space ends of the horizontal lines, converted with plotToScreenX so they match the
        // x axis in either mode.
        val min_x: Double
        val max_x: Double
        if (logScaleX) {
            min_x = 10.0.pow(min_x_power10!!.toDouble())
            max_x = 10.0.pow(max_x_power10!!.toDouble())
        } else {
            min_x = 0.0
            max_x = max_x_multiplier.toDouble() * 10.0.pow((max_x_power10!! - 1).toDouble())
        }
        // Paint for the grid lines
        val gridPaint = Paint()
        gridPaint.style = Paint.Style.STROKE
        gridPaint.strokeWidth = 2f
        gridPaint.color = Color.GRAY
        // Paint for the grid lines, fractional
        val gridPaintFrac = Paint(gridPaint)
        gridPaintFrac.strokeWidth = 1f

        // Horizontal grid lines for positive values
        if (max_y_power10_pos != null) {
            // fractional grid lines
            for (multiple in 1..9)
                // Short 10-pixel marks at 1 to 9 times the threshold cover the span below the
                // first labelled decade.
                canvas.drawLine(
                    plotToScreenX(min_x, canvas.clipBounds),
                    plotToScreenY(10.0.pow((-minExp - 1).toDouble()) *
                            multiple, canvas.clipBounds),
                    plotToScreenX(min_x, canvas.clipBounds) + 10,
                    plotToScreenY(10.0.pow((-minExp - 1).toDouble()) *
                            multiple, canvas.clipBounds),
                    gridPaintFrac)
            // integer grid lines
            for (i in -minExp..max_y_power10_pos!!) {
                // Each decade from 10^-minExp up to the top positive decade gets a full line and a
                // label.
                val y = 10.0.pow(i.toDouble())
                // prepare fractional lines
                if (i > -minExp)
                    // Short marks at 2 to 9 times the previous decade give the minor ticks of a
                    // logarithmic axis.
                    for (multiple in 2..9) {
                        val yPrev = 10.0.pow(i - 1.toDouble())
                        canvas.drawLine(
                            plotToScreenX(min_x, canvas.clipBounds),
                            plotToScreenY(yPrev * multiple, canvas.clipBounds),
                            plotToScreenX(min_x, canvas.clipBounds) + 10,
                            plotToScreenY(yPrev * multiple, canvas.clipBounds),
                            gridPaintFrac
                        )
                    }
                val plotY = plotToScreenY(y, canvas.clipBounds)
                Log.d("MEAS_IP", "Y of 10^$i = $plotY")
                canvas.drawLine(
                    plotToScreenX(min_x, canvas.clipBounds),
                    plotY,
                    plotToScreenX(max_x, canvas.clipBounds),
                    plotY,
                    gridPaint
                )
                // The label sits at 20% of the left margin, which onDraw sized from the widest
                // label, "−10−3".
                drawPowerTen(
                    i,
                    (margin_left * 0.2).toFloat(),
                    plotY,
                    false,
                    false,
                    canvas
                )
            }
        }
        // Mirror of the positive block: the same decades negated, labelled with a leading minus
        // sign.
        if (max_y_power10_neg != null) {
            // fractional grid lines
            for (multiple in 1..9)
                canvas.drawLine(
                    plotToScreenX(min_x, canvas.clipBounds),
                    plotToScreenY(-10.0.pow((-minExp - 1).toDouble()) * multiple,
                        canvas.clipBounds),
                    plotToScreenX(min_x, canvas.clipBounds) + 10,
                    plotToScreenY(-10.0.pow((-minExp - 1).toDouble()) * multiple,
                        canvas.clipBounds),
                    gridPaintFrac)

            // integer grid lines
            for (i in -minExp .. max_y_power10_neg!!) {
                val y =  -(10.0.pow(i.toDouble()))
                // prepare fractional lines
                if (i > -minExp)
                    for (multiple in 2..9) {
                        val yPrevNeg = -10.0.pow(i - 1.toDouble())
                        canvas.drawLine(
                            plotToScreenX(min_x, canvas.clipBounds),
                            plotToScreenY(yPrevNeg * multiple,
                                canvas.clipBounds),
                            plotToScreenX(min_x, canvas.clipBounds) + 10,
                            plotToScreenY(yPrevNeg * multiple,
                                canvas.clipBounds),
                            gridPaintFrac
                        )
                    }
                val plotY = plotToScreenY(y, canvas.clipBounds)
                canvas.drawLine(
                    plotToScreenX(min_x, canvas.clipBounds),
                    plotY,
                    plotToScreenX(max_x, canvas.clipBounds),
                    plotY,
                    gridPaint
                )
                drawPowerTen(
                    i,
                    (margin_left * 0.2).toFloat(),
                    plotY,
                    true,
                    false,
                    canvas
                )
            }
        }

        // Zero line
        val yZero = plotToScreenY(0.0, canvas.clipBounds)
        val xZero = plotToScreenX(0.0, canvas.clipBounds)
        val paint = createTextPaint(canvas)
        val textBounds = Rect()
        paint.getTextBounds("0", 0, 1, textBounds)
        // The zero line spans the full plot width even when all data share one sign.
        canvas.drawLine(
            plotToScreenX(min_x, canvas.clipBounds),
            yZero,
            plotToScreenX(max_x, canvas.clipBounds),
            yZero,
            gridPaint
        )
        // Half the glyph height is added to the baseline so that "0" is centred on the zero line.
        canvas.drawText(
            "0",
            (margin_left * 0.4).toFloat(),
            yZero + textBounds.height() / 2,
            paint
        )

        // X-values
        val minNeg = if (max_y_power10_neg != null) (-10.0.pow(max_y_power10_neg!!.toDouble()))
                        else 0.0
        // The vertical grid lines run between the outermost negative and positive decades, or to
        // zero when one sign is absent.
        val maxPos = if (max_y_power10_pos != null) 10.0.pow(max_y_power10_pos!!.toDouble())
                      else 0.0
        // On a log axis each decade of x gets a full vertical line, minor marks at its bottom end,
        // and a label centred under it.
        if (logScaleX) {
            for (i in min_x_power10!!..max_x_power10!!) {
                val x = 10.0.pow(i.toDouble())
                // prepare fractional lines
                if (i > min_x_power10!!)
                    // Minor marks rise 10 pixels from the bottom edge of the grid at 2 to 9 times
                    // the previous decade.
                    for (multiple in 2..9) {
                        val xPrev = 10.0.pow(i - 1.toDouble())
                        canvas.drawLine(
                            plotToScreenX(xPrev * multiple, canvas.clipBounds),
                            plotToScreenY(minNeg, canvas.clipBounds) - 10,
                            plotToScreenX(xPrev * multiple, canvas.clipBounds),
                            plotToScreenY(minNeg, canvas.clipBounds),
                            gridPaintFrac
                        )
                    }
                val plotX0 = plotToScreenX(x, canvas.clipBounds)
                canvas.drawLine(
                    plotX0,
                    plotToScreenY(minNeg, canvas.clipBounds),
                    plotX0,
                    plotToScreenY(maxPos, canvas.clipBounds),
                    gridPaint
                )
                drawPowerTen(
                    i,
                    plotX0,
                    canvas.clipBounds.height() - margin_bottom *0.4f,
                    false,
                    true,
                    canvas
                )
            }
        } else {
            // Linear scale along X
            val max_x = max_x_multiplier.toDouble() * 10.0.pow((max_x_power10!! - 1).toDouble())
            // Tick labels prefer thirds, then halves, then only the ends: multiplier 6 gives 0, 2,
            // 4, 6, multiplier 4 gives 0, 2, 4, and multiplier 5 gives 0, 5.
            val aPaint = createTextPaint(canvas)
            var xTicks = intArrayOf(0, max_x_multiplier)
            if (max_x_multiplier % 3 == 0)
                xTicks = intArrayOf(0, max_x_multiplier / 3, max_x_multiplier * 2 / 3,
                    max_x_multiplier)
            else if (max_x_multiplier % 2 == 0)
                xTicks = intArrayOf(0, max_x_multiplier / 2, max_x_multiplier)

            // Draw grid lines
            for (i in 0..max_x_multiplier) {
                // One line for each whole multiple of 10^(power-1), so multiplier 5 draws 6 lines.
                val x = i.toDouble() * max_x / max_x_multiplier.toDouble()
                val plotX = plotToScreenX(x, canvas.clipBounds)
                canvas.drawLine(
                    plotX,
                    plotToScreenY(minNeg, canvas.clipBounds),
                    plotX,
                    plotToScreenY(maxPos, canvas.clipBounds),
                    gridPaint
                )
            }

            // Draw the tick values
            for (i in xTicks) {
                // Example: multiplier 5 with power 0 puts the end at 0.5, and the format "%.1f"
                // prints the labels "0.0" and "0.5".
                val x = i.toDouble() * max_x / max_x_multiplier.toDouble()
                val plotX = plotToScreenX(x, canvas.clipBounds)
                // Ticks are whole multiples of 10^(power-1), so below power 1 they need decimals.
                val textToDraw = if (max_x_power10!! > 0) (x.toInt()).toString()
                    else String.format("%.${1 - max_x_power10!!}f", x)
                // The label is centred on its grid line by shifting it left by half its measured
                // width.
                canvas.drawText(
                    textToDraw,
                    plotX - aPaint.measureText(textToDraw) / 2,
                    canvas.clipBounds.height() - margin_bottom * 0.2f,
                    aPaint
                )
            }
        }
    }

    /**
     * Draws a label of the form 10 with a raised exponent, optionally preceded by a minus sign for
     * negative values, anchored at the left edge of "10" or centred on plotX.
     */
    private fun drawPowerTen(power: Int, plotX: Float, plotY: Float, minus: Boolean,
                             centered: Boolean, canvas: Canvas) {
        val xpaint = createTextPaint(canvas)
        var newX = plotX
        val tv = TextView(context)
        val textBounds = Rect()
        xpaint.getTextBounds("10", 0, 2, textBounds)
        if (centered)
            newX = plotX - textBounds.width() / 2
        // Adding 0.6 of the text height to the baseline centres "10" vertically on plotY.
        canvas.drawText(
            "10",
            newX,
            plotY + textBounds.height() * 0.6f,
            xpaint
        )
        val minusBounds = Rect()
        xpaint.getTextBounds("−", 0, 1, minusBounds) // non-hyphen
        // The minus sign is placed just left of "10", so the text of a negative label extends to
        // the left of the anchor.
        if (minus)
            canvas.drawText(
                "−",
                newX - minusBounds.width(),
                plotY + textBounds.height() * 0.6f,
                xpaint
            )
        // The exponent uses the smaller Medium text appearance, taken from a TextView, so it reads
        // as a superscript.
        tv.setTextAppearance(context, R.style.TextAppearance_AppCompat_Medium)
        xpaint.setTextSize(tv.textSize)
        xpaint.typeface = tv.typeface
        // The exponent begins just right of "10" with a gap derived from the minus-sign width, and
        // its baseline is raised above plotY.
        canvas.drawText(
            power.toString(),
            newX + textBounds.width() + minusBounds.width() * .2f,
            plotY - textBounds.height() * .2f,
            xpaint
        )
    }
    /**
     * Builds a white, left-aligned paint whose size and typeface come from a TextView styled with
     * the Large text appearance.
     */
    private fun createTextPaint(canvas: Canvas): Paint {
        val paint = Paint()
        val tv = TextView(context)
        tv.setTextAppearance(context, R.style.TextAppearance_AppCompat_Large)
        paint.color = Color.WHITE
        paint.textSize = tv.textSize
        paint.typeface = tv.typeface
        paint.textAlign = Paint.Align.LEFT
        return paint
    }
    /**
     * The x title goes in the top margin above the left edge of the plot; the y title goes at the
     * bottom right, inside a right margin that onDraw sized from its width.
     */
    private fun drawTitles(canvas: Canvas){
        val paint = createTextPaint(canvas)

        // Titles for the axes
        canvas.drawText(
            xtitle,
            margin_left.toFloat(),
            margin_top * 0.8f,
            paint
        )
        val cur_clip_bounds = RectF(canvas.clipBounds)
        canvas.drawText(
            ytitle,
            cur_clip_bounds.width() - margin_right * .85f,
            cur_clip_bounds.height() - margin_bottom,
            paint
        )
    }
    private fun drawData(canvas: Canvas) {
        // Draw points

        val pointPaint = Paint()
        pointPaint.style = Paint.Style.FILL_AND_STROKE
        pointPaint.setStrokeWidth(4F)
        pointPaint.setColor(Color.GREEN)

        // Connecting lines
        for (i in 0 until xs!!.size-1) {
            // Consecutive samples are joined in array order, so unsorted xs produce lines that
            // double back.
            canvas.drawLine(
                plotToScreenX(xs!![i], canvas.clipBounds),
                plotToScreenY(ys!![i], canvas.clipBounds),
                plotToScreenX(xs!![i+1], canvas.clipBounds),
                plotToScreenY(ys!![i+1], canvas.clipBounds),
                pointPaint
            )
        }
        // Points
        for (i in xs!!.indices) {
            // Each sample also gets a filled circle of radius 6 pixels in the same green paint.
            val radius = 6f;
            canvas.drawCircle(
                plotToScreenX(xs!![i], canvas.clipBounds),
                plotToScreenY(ys!![i], canvas.clipBounds),
                radius,
                pointPaint
            )
        }
    }

    /**
     * Redraws the whole chart on each call: background, margins, grid, data, then titles.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Fill background with black
        val blackPaint = Paint()
        // The clip bounds of the canvas define both the black fill and the plot area used by the
        // mapping functions.
        val cur_clip_bounds = RectF(canvas.clipBounds)
        blackPaint.color = Color.BLACK
        blackPaint.style = Paint.Style.FILL
        canvas.drawRect(
            cur_clip_bounds,
            blackPaint
        )
        val paint = createTextPaint(canvas)

        // Find out what is the largest text in the margins of canvas
        val str1 = "−10−3"
        // One and a half line heights of the Large paint serve as the unit for the top and bottom
        // margins.
        var height = (1.5f * (paint.descent() - paint.ascent()));
        val width_left = paint.measureText(str1)
        val width_right = paint.measureText(ytitle)

        // Set the margins based on largest text
        margin_top = (height * 1.2).toInt()
        margin_bottom =  (height * 1.2).toInt()
        // The left margin fits the widest expected y label, "−10−3", plus 10%.
        margin_left = (width_left * 1.1).toInt()
        // The right margin must hold the y title drawn by drawTitles.
        margin_right = (width_right * 1.4).toInt()
        // The margins must be set before drawGrid and drawData, which map through them; titles are
        // drawn last so they sit on top.
        Log.d("MEAS_IP", "Margins: $margin_top, $margin_bottom, $margin_left, $margin_right")

        // Draw grid
        drawGrid(canvas)

        // Draw lines and points
        drawData(canvas)

        // Draw titles
        drawTitles(canvas)
    }
}
