/*
 * Counts the input tuples that belong to one named relation and reports the count under COUNT.
 */
package com.intellij.rml.dfa.summaries

import com.intellij.rml.dfa.atttributes.DFATuple

class DfaSummaryInputRelationSizeMeasurement(private val relationName: String) : DfaSummaryMeasurementBase() {
    private var count: Int = 0

    override fun start(input: List<DFATuple>) {
        // Each start replaces the count rather than adding to it; without a start call it stays 0.
        count = input.count { it.relation == relationName }
    }

    override fun getMetrics(): Map<String, DfaSingleMeasurementResult.Numeric> =
        mapOf(COUNT to DfaSingleMeasurementResult.Numeric(count))

    companion object {
        const val COUNT = "COUNT"
    }
}
