package com.intellij.rml.dfa.utils.measurements

import com.intellij.rml.dfa.summaries.DfaSingleMeasurementResult
import com.intellij.rml.dfa.summaries.DfaSummaryBddOpCountMeasurement
import com.intellij.rml.dfa.summaries.DfaSummaryDomainSizeMeasurement
import com.intellij.rml.dfa.summaries.DfaSummaryEvaluationStatusMeasurement
import com.intellij.rml.dfa.summaries.DfaSummaryMeasurement
import com.intellij.rml.dfa.summaries.DfaSummaryMeasurementCombiner
import com.intellij.rml.dfa.summaries.DfaSummaryMemoryMeasurement
import com.intellij.rml.dfa.summaries.DfaSummaryTimeMeasurement

/**
 * The measurements to take of a session's evaluations (see DfaSummarySession.registerMeasurement),
 * by default the time, memory, BDD operations, domain sizes and status; their figures are read
 * after a run.
 */
class DfaMeasurementRunner(
  val measurements: List<DfaSummaryMeasurement> = listOf(
    DfaSummaryTimeMeasurement(),
    DfaSummaryMemoryMeasurement(1),
    DfaSummaryBddOpCountMeasurement(),
    DfaSummaryDomainSizeMeasurement(),
    DfaSummaryEvaluationStatusMeasurement(),
  )
) {
  fun getMetrics(): Map<String, DfaSingleMeasurementResult> = DfaSummaryMeasurementCombiner(measurements).getMetrics()
}
