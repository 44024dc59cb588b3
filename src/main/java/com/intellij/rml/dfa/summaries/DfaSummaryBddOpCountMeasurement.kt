/*
 * Counts BDD operations across a summary evaluation by adding both providers' operation counts
 * after every function analysis, and reports the running total as BDD_OP_COUNT.
 */
package com.intellij.rml.dfa.summaries

import com.intellij.rml.dfa.RMLInstancesProvider
import com.intellij.rml.dfa.atttributes.Attribute
import java.util.concurrent.atomic.AtomicLong

class DfaSummaryBddOpCountMeasurement : DfaSummaryMeasurementBase() {
    private val bddOpCount = AtomicLong(0)

    override fun afterFunctionAnalysis(
        id: Attribute,
        pass: SummaryEvaluator.Pass,
        time: Long,
        localProvider: RMLInstancesProvider,
        collectProvider: RMLInstancesProvider
    ) {
        // Both the collecting and the local manager are added, so counts of 100 and 40 raise the
        // total by 140; AtomicLong keeps concurrent additions from losing updates.
        bddOpCount.addAndGet(collectProvider.bddManager.operationsCnt)
        bddOpCount.addAndGet(localProvider.bddManager.operationsCnt)
    }

    override fun getMetrics(): Map<String, DfaSingleMeasurementResult.Numeric> =
        mapOf(
            BDD_OP_COUNT to DfaSingleMeasurementResult.Numeric(bddOpCount.get()),
        )

    companion object {
        const val BDD_OP_COUNT = "BDD_OP_COUNT"
    }
}
