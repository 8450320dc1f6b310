/*
 * Stores the received Ncomp in BeforeMeasurementActivity and copies the same value into prm_array
 * slot 33.
 */
package com.ellenia.measip

object CompensateCallback : Function1<Int, Unit> {
    override fun invoke(Ncomp: Int) {
        BeforeMeasurementActivity.Ncomp = Ncomp
        BeforeMeasurementActivity.prm_array[33] = BeforeMeasurementActivity.Ncomp
    }
}
