/*
 * Estimates the memory used by data-flow summary evaluation. The memory is read from each
 * provider's BDD manager statistics. Each function analysis logs a START event before it runs and
 * a FINISH event after it runs, and its local provider's size is stored under the function and
 * pass. afterAllPasses records the collection and global provider totals. getMetrics then replays
 * the event queue in order to bound the peak of concurrently live local memory, and it reports
 * that peak together with summary statistics. Before getMetrics is called, afterAllPasses and all
 * per-function callbacks must have completed.
 */
package com.intellij.rml.dfa.summaries

import com.intellij.rml.dfa.RMLInstancesProvider
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.summaries.SummaryEvaluator.Pass
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.max

/**
 * parallelism is used only to choose how many of the largest local sizes MAX_SUM_LOCAL_MEM adds
 * up.
 */
class DfaSummaryMemoryMeasurement(private val parallelism: Int) : DfaSummaryMeasurementBase() {
    companion object {
        const val MAX_LOCAL_MEM: String = "MAX_LOCAL_MEM"
        const val AVG_LOCAL_MEM: String = "AVG_LOCAL_MEM"
        const val MAX_SUM_LOCAL_MEM: String = "MAX_SUM_LOCAL_MEM"
        const val PEAK_SUM_LOCAL_MEM: String = "PEAK_SUM_LOCAL_MEM"
        const val ACC_LOCAL_MEM: String = "ACC_LOCAL_MEM"
        const val COLLECTION_MEM: String = "COLLECTION_MEM"
        const val GLOBAL_MEM: String = "GLOBAL_MEM"
        const val TOTAL_MEMORY: String = "TOTAL_MEMORY"
    }

    /**
     * A function analyzed in two passes gets two distinct keys. If the same key repeats, the later
     * stored size overwrites the earlier one.
     */
    private data class FunctionEvalID(val attr: Attribute, val pass: Pass)
    private enum class Action {
        START,
        FINISH
    }
    private class FunctionEvaluationEvent(attr: Attribute, pass: Pass, val action: Action) {
        val id = FunctionEvalID(attr, pass)
    }

    private var memoryOfCollectionProviders = 0L
    private var memoryOfGlobalProvider = 0L
    private val memoryOfLocalProvider = ConcurrentHashMap<FunctionEvalID, Long>()
    /**
     * The queue's insertion order is the timeline that computeUpperBoundOfLocalMemoryPeak replays.
     */
    private val functionEvaluationEvents = ConcurrentLinkedQueue<FunctionEvaluationEvent>()

    override fun beforeFunctionAnalysis(id: Attribute, pass: Pass) {
        functionEvaluationEvents.add(FunctionEvaluationEvent(id, pass, Action.START))
    }

    override fun afterFunctionAnalysis(
        id: Attribute,
        pass: Pass,
        time: Long,
        localProvider: RMLInstancesProvider,
        collectProvider: RMLInstancesProvider,
    ) {
        functionEvaluationEvents.add(FunctionEvaluationEvent(id, pass, Action.FINISH))

        // Size is known only after analysis, so the replay charges this final size from the START
        // event onward.
        val localMem = memory(localProvider)
        memoryOfLocalProvider[FunctionEvalID(id, pass)] = localMem
    }

    override fun afterAllPasses(
        firstPassCollectionProviders: List<RMLInstancesProvider>,
        secondPassCollProvider: List<RMLInstancesProvider>,
        globalProvider: RMLInstancesProvider,
    ) {
        // Sums the providers of both passes into one figure.
        memoryOfCollectionProviders = (firstPassCollectionProviders + secondPassCollProvider).sumOf { memory(it) }
        memoryOfGlobalProvider = memory(globalProvider)
    }

    override fun getMetrics(): Map<String, DfaSingleMeasurementResult.Numeric.MemoryConsumption> {
        val peakOfLocalProvidersMemoryEstimation = computeUpperBoundOfLocalMemoryPeak()

        val memoryOfLocalProviderValues = memoryOfLocalProvider.values
        // An empty collection averages to NaN, which toLong turns into 0.
        val avgOfLocalProvidersMemory = memoryOfLocalProviderValues.average()

        // Example: local sizes [5,3,2] with parallelism 2 give MAX_SUM_LOCAL_MEM 8, ACC_LOCAL_MEM
        // 10, MAX_LOCAL_MEM 5.
        return mapOf(
            TOTAL_MEMORY to peakOfLocalProvidersMemoryEstimation + memoryOfCollectionProviders + memoryOfGlobalProvider,

            MAX_LOCAL_MEM to (memoryOfLocalProviderValues.maxOrNull() ?: 0L),
            AVG_LOCAL_MEM to avgOfLocalProvidersMemory.toLong(),
            MAX_SUM_LOCAL_MEM to memoryOfLocalProviderValues.sortedDescending().take(parallelism).sum(),
            PEAK_SUM_LOCAL_MEM to peakOfLocalProvidersMemoryEstimation,
            ACC_LOCAL_MEM to memoryOfLocalProviderValues.sum(),
            COLLECTION_MEM to memoryOfCollectionProviders,
            GLOBAL_MEM to memoryOfGlobalProvider,
        ).mapValues { DfaSingleMeasurementResult.Numeric.MemoryConsumption(it.value) }
    }

    /**
     * Example: START a(4), START b(6), FINISH a, FINISH b makes cur 4, then 10, then 6, then 0, so
     * the maximum is 10. Each function is counted at its final size for its whole run, which makes
     * this an upper bound.
     */
    private fun computeUpperBoundOfLocalMemoryPeak(): Long {
        var maxLocalMem = 0L
        var curLocalMem = 0L
        for (event in functionEvaluationEvents) {
            // An event with no stored size counts as 0, so a START without a matching FINISH adds
            // nothing.
            val functionLocalMem = memoryOfLocalProvider[event.id] ?: 0L
            when (event.action) {
                Action.START -> {
                    curLocalMem += functionLocalMem
                    maxLocalMem = max(maxLocalMem, curLocalMem)
                }

                Action.FINISH -> {
                    maxLocalMem = max(maxLocalMem, curLocalMem)
                    curLocalMem -= functionLocalMem
                }
            }
        }
        // A nonzero remainder means the added and subtracted amounts did not cancel out. The
        // warning is logged, but the maximum is still returned.
        if (curLocalMem != 0L) {
            DfaSummaryMeasurement.LOG.warn("Function evaluation events are not consistent")
        }
        return maxLocalMem
    }

    private fun memory(provider: RMLInstancesProvider) = provider.bddManager.memoryStat.amortizedTotalBytes

    private fun Number.byteToMb() = toDouble() / 1_000_000
}
