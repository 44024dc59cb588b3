/*
 * Serializes the per-function callbacks under a single lock and forwards them to abstract
 * thread-safe hooks. Subclasses implement those hooks and may keep unsynchronized state.
 */
package com.intellij.rml.dfa.summaries

import com.intellij.rml.dfa.RMLInstancesProvider
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.summaries.SummaryEvaluator.Pass
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

abstract class DfaSummaryThreadSaveMeasurement : DfaSummaryMeasurementBase() {
    /**
     * One lock guards both hooks, so a before-callback and an after-callback never run at the same
     * time, even for different functions.
     */
    private val mutex = ReentrantLock()

    final override fun beforeFunctionAnalysis(id: Attribute, pass: Pass) {
        mutex.withLock {
            beforeFunctionEvaluationThreadSafe(id, pass)
        }
    }

    /**
     * final stops subclasses from bypassing the lock. Note that the forwarded call takes time as
     * its last argument, not its third.
     */
    final override fun afterFunctionAnalysis(
        id: Attribute,
        pass: Pass,
        time: Long,
        localProvider: RMLInstancesProvider,
        collectProvider: RMLInstancesProvider,
    ) {
        mutex.withLock {
            afterFunctionEvaluationThreadSafe(id, pass, localProvider, collectProvider, time)
        }
    }

    abstract fun afterFunctionEvaluationThreadSafe(
        id: Attribute,
        pass: Pass,
        localProvider: RMLInstancesProvider,
        collectProvider: RMLInstancesProvider,
        time: Long,
    )

    abstract fun beforeFunctionEvaluationThreadSafe(id: Attribute, pass: Pass)
}
