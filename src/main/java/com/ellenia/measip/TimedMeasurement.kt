/*
 * Holds one float reading together with the Date it belongs to.
 */
package com.ellenia.measip

import java.util.Date

class TimedMeasurement(val value: Float, val timestamp: Date)
