/*
 * Callbacks an evaluation makes in order: start with all input tuples, before and after each
 * function of each pass, afterAllPasses once both passes end, then finish.
 */
package com.intellij.rml.dfa.summaries

import com.intellij.rml.dfa.RMLInstancesProvider
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.DFATuple

interface SummaryEvaluationObserver {
  fun start(input: List<DFATuple>)
  fun beforeFunctionAnalysis(id: Attribute, pass: SummaryEvaluator.Pass)

  /**
   * time is the milliseconds the function took; collectProvider holds its summaries.
   */
  fun afterFunctionAnalysis(id: Attribute, pass: SummaryEvaluator.Pass, time: Long,
                            localProvider: RMLInstancesProvider, collectProvider: RMLInstancesProvider)

  fun afterAllPasses(firstPassCollectionProviders: List<RMLInstancesProvider>,
                     secondPassCollProvider: List<RMLInstancesProvider>,
                     globalProvider: RMLInstancesProvider)

  /**
   * Also called when evaluation fails or hits a limit.
   */
  fun finish(status: SummaryEvaluationStatus)
}
