/*
 * Records the final evaluation status passed to finish and reports it under STATUS.
 */
package com.intellij.rml.dfa.summaries

class DfaSummaryEvaluationStatusMeasurement : DfaSummaryMeasurementBase() {
    /**
     * Calling getMetrics before finish throws because this lateinit field is still unset; a second
     * finish overwrites the first status.
     */
    private lateinit var status: SummaryEvaluationStatus

    override fun finish(status: SummaryEvaluationStatus) {
        this.status = status
    }

    override fun getMetrics(): Map<String, DfaSingleMeasurementResult.Status> =
        mapOf(STATUS to DfaSingleMeasurementResult.Status(status))

    companion object {
        const val STATUS = "STATUS"
    }
}
