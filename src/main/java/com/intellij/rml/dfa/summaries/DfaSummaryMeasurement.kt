/*
 * An evaluation observer that also exposes its collected metrics as named results, with one shared
 * logger.
 */
package com.intellij.rml.dfa.summaries

import com.intellij.openapi.diagnostic.Logger

interface DfaSummaryMeasurement : SummaryEvaluationObserver {
    fun getMetrics(): Map<String, DfaSingleMeasurementResult>

    companion object {
        val LOG = Logger.getInstance(DfaSummaryMeasurement::class.java)
    }
}
