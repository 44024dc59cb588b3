/*
 * Gives every measurement callback it overrides an empty body, so a subclass overrides only the
 * hooks it needs. getMetrics is not implemented here and is left to each concrete subclass.
 */
package com.intellij.rml.dfa.summaries

import com.intellij.rml.dfa.RMLInstancesProvider
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.DFATuple

abstract class DfaSummaryMeasurementBase : DfaSummaryMeasurement {
    override fun start(input: List<DFATuple>) {
    }

    override fun beforeFunctionAnalysis(id: Attribute, pass: SummaryEvaluator.Pass) {
    }

    /**
     * Timing and both providers are ignored here; subclasses that need per-function data override
     * this.
     */
    override fun afterFunctionAnalysis(
        id: Attribute,
        pass: SummaryEvaluator.Pass,
        time: Long,
        localProvider: RMLInstancesProvider,
        collectProvider: RMLInstancesProvider,
    ) {
    }

    override fun afterAllPasses(
        firstPassCollectionProviders: List<RMLInstancesProvider>,
        secondPassCollProvider: List<RMLInstancesProvider>,
        globalProvider: RMLInstancesProvider,
    ) {
    }

    override fun finish(status: SummaryEvaluationStatus) {
    }
}
