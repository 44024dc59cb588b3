package com.intellij.rml.dfa.impl.summaries

import com.intellij.rml.dfa.summaries.DfaSummaryMeasurementCombiner
import com.intellij.rml.dfa.utils.measurements.DfaMeasurementRunner

/**
 * The observer through which a registered runner's measurements follow an evaluation.
 */
internal class DfaMeasurementCombiner(measurement: DfaMeasurementRunner) : DfaSummaryMeasurementCombiner(measurement.measurements)
