/*
 * Implements the summary-evaluation observer callbacks, turning each into one log line. It logs
 * the input size at start, a line before and after each function in each pass with the elapsed
 * time, the number of collection providers from each pass once all passes end, and the final
 * status. Every line goes through log, which writes to the IntelliJ logger and also echoes to
 * stdout when isWriteToStdOut is set.
 */
package com.intellij.rml.dfa.impl.summaries

import com.intellij.openapi.diagnostic.Logger
import com.intellij.rml.dfa.RMLInstancesProvider
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.summaries.SummaryEvaluationObserver
import com.intellij.rml.dfa.summaries.SummaryEvaluationStatus
import com.intellij.rml.dfa.summaries.SummaryEvaluator
import com.intellij.rml.dfa.summaries.nameForUI
import com.intellij.rml.dfa.utils.formatDuration

/**
 * Logs the course of an evaluation: its input, each function in each pass with its time, and the
 * status; to stdout as well when asked.
 */
internal class SummaryLogObserver(private val isWriteToStdOut: Boolean) : SummaryEvaluationObserver {
  private fun log(message: String) {
    LOG.info(message)
    if (isWriteToStdOut) println(message)
  }

  override fun start(input: List<DFATuple>) = log("Summary evaluation of ${input.size} input tuples")

  override fun beforeFunctionAnalysis(id: Attribute, pass: SummaryEvaluator.Pass) = log("$pass pass: ${nameForUI(id)}")

  /**
   * The providers are ignored; only the formatted time is logged.
   */
  override fun afterFunctionAnalysis(id: Attribute, pass: SummaryEvaluator.Pass, time: Long,
                                     localProvider: RMLInstancesProvider, collectProvider: RMLInstancesProvider) =
    log("$pass pass: ${nameForUI(id)} done in ${formatDuration(time)}")

  /**
   * Only the list sizes are logged; the global provider is not used.
   */
  override fun afterAllPasses(firstPassCollectionProviders: List<RMLInstancesProvider>,
                              secondPassCollProvider: List<RMLInstancesProvider>,
                              globalProvider: RMLInstancesProvider) =
    log("Summaries: ${firstPassCollectionProviders.size} of the first pass, ${secondPassCollProvider.size} of the second")

  override fun finish(status: SummaryEvaluationStatus) = log("Summary evaluation finished: $status")

  companion object {
    private val LOG = Logger.getInstance(SummaryLogObserver::class.java)
  }
}
