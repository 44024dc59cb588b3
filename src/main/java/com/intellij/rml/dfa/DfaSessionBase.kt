package com.intellij.rml.dfa

import com.intellij.rml.dfa.scripts.rml.profiler.GlobalProfileManager
import com.intellij.rml.dfa.summaries.SummaryEvaluationObserver

/**
 * What a session keeps across its runs: the analysis, the options, the runner and the observers
 * that each evaluation reports to.
 */
abstract class DfaSessionBase(
  protected val analysisDescription: RMLAnalysisDescription<*>,
  protected val options: RMLOptions,
  protected val runner: AnalysisRunner,
) {
  protected val profileManager: GlobalProfileManager = runner.createProfileManager()
  private val registeredObservers = mutableListOf<SummaryEvaluationObserver>()
  protected val observers: List<SummaryEvaluationObserver> get() = registeredObservers.toList()

  fun addObserver(observer: SummaryEvaluationObserver) {
    registeredObservers += observer
  }

  /**
   * Prints the result's tuples to the runner's console (an empty one unless logging is on).
   */
  protected fun resultEvaluated(result: DfaAnalysisRmlResult) {
    val console = runner.uiInstancesProvider.console
    console.println("Result: ${result.tuples.size} tuples")
    result.tuples.forEach { console.println(it.toString()) }
  }
}
