/*
 * Fans each lifecycle callback out to a fixed list of measurements, in list order, passing the
 * same arguments. getMetrics merges every measurement's metrics into one map.
 */
package com.intellij.rml.dfa.summaries

import com.intellij.rml.dfa.RMLInstancesProvider
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.DFATuple

/**
 * The list is read on every call and never changed here, so all measurements see the same sequence
 * of events.
 */
open class DfaSummaryMeasurementCombiner(private val measurements: List<DfaSummaryMeasurement>) : DfaSummaryMeasurement {
    override fun start(input: List<DFATuple>) {
        measurements.forEach { it.start(input) }
    }

    override fun beforeFunctionAnalysis(id: Attribute, pass: SummaryEvaluator.Pass) {
         measurements.forEach { it.beforeFunctionAnalysis(id, pass) }
    }

    override fun afterFunctionAnalysis(
        id: Attribute,
        pass: SummaryEvaluator.Pass,
        time: Long,
        localProvider: RMLInstancesProvider,
        collectProvider: RMLInstancesProvider,
    ) {
        measurements.forEach { it.afterFunctionAnalysis(id, pass, time, localProvider, collectProvider) }
    }

    override fun afterAllPasses(
        firstPassCollectionProviders: List<RMLInstancesProvider>,
        secondPassCollProvider: List<RMLInstancesProvider>,
        globalProvider: RMLInstancesProvider,
    ) {
        measurements.forEach { it.afterAllPasses(firstPassCollectionProviders, secondPassCollProvider, globalProvider) }
    }

    override fun finish(status: SummaryEvaluationStatus) {
        measurements.forEach { it.finish(status) }
    }

    override fun getMetrics(): Map<String, DfaSingleMeasurementResult> {
        // reduce throws on an empty list, so at least one measurement is required. Map plus lets
        // later entries win on duplicate keys: {A:1} and {A:2,B:3} give {A:2,B:3}.
        return measurements.map { it.getMetrics() }.reduce { a, b -> a + b }
    }
}
