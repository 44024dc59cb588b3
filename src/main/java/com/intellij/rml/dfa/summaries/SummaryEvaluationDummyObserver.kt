/*
 * An observer that ignores every evaluation callback, usable wherever a SummaryEvaluationObserver
 * is required but nothing should be recorded.
 */
package com.intellij.rml.dfa.summaries

import com.intellij.rml.dfa.RMLInstancesProvider
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.DFATuple

/**
 * Being an object, one shared instance serves every evaluation and keeps no state between calls.
 */
object SummaryEvaluationDummyObserver : SummaryEvaluationObserver {
  override fun start(input: List<DFATuple>) {}

  override fun beforeFunctionAnalysis(id: Attribute, pass: SummaryEvaluator.Pass) {}

  override fun afterFunctionAnalysis(
    id: Attribute,
    pass: SummaryEvaluator.Pass,
    time: Long,
    localProvider: RMLInstancesProvider,
    collectProvider: RMLInstancesProvider
  ) {
  }

  /**
   * Holds no reference to the providers it receives.
   */
  override fun afterAllPasses(
    firstPassCollectionProviders: List<RMLInstancesProvider>,
    secondPassCollProvider: List<RMLInstancesProvider>,
    globalProvider: RMLInstancesProvider
  ) {
  }

  override fun finish(status: SummaryEvaluationStatus) {}
}
