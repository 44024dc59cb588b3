/*
 * Renders summaries as SummaryInfo: the global facts alone, or one function's summary read
 * alongside the global provider.
 */
package com.intellij.rml.dfa.summaries

import com.intellij.rml.dfa.RMLInstancesProvider
import com.intellij.rml.dfa.atttributes.Attribute

interface SummaryPrinter {
  fun printGlobals(globalProvider: RMLInstancesProvider): SummaryInfo
  fun printSummary(function: Attribute, globalProvider: RMLInstancesProvider, summaryProvider: RMLInstancesProvider): SummaryInfo
}
