/*
 * Measures the wall time between start and finish with a TimeMeasurer and reports it as the
 * TOTAL_TIME metric.
 */
package com.intellij.rml.dfa.summaries

import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.utils.TimeMeasurer

class DfaSummaryTimeMeasurement : DfaSummaryMeasurementBase() {
    companion object {
        const val TOTAL_TIME: String = "TOTAL_TIME"
    }

    private var timer = TimeMeasurer(-1)
    private var totalTimeMs: Long = 0

    override fun start(input: List<DFATuple>) {
        timer.start()
    }

    override fun finish(status: SummaryEvaluationStatus) {
        // totalTimeMs stays 0 until finish runs, so calling getMetrics earlier reports zero.
        totalTimeMs = timer.timeSpentMs
    }

    override fun getMetrics(): Map<String, DfaSingleMeasurementResult.Numeric.ExecutionDuration> {
        return mapOf(
            TOTAL_TIME to DfaSingleMeasurementResult.Numeric.ExecutionDuration(totalTimeMs),
        )
    }
}
