package com.intellij.rml.dfa.summaries

import com.intellij.rml.dfa.RMLInstancesProvider
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.utils.MetaInfo

/**
 * Prints a summary as the tuples of its relations, one per line, e.g. "ReturnPT(x, 5)"; the details
 * give each relation's number of tuples.
 */
internal class RelationsSummaryPrinter : SummaryPrinter {
  override fun printGlobals(globalProvider: RMLInstancesProvider): SummaryInfo = print(globalProvider)

  override fun printSummary(function: Attribute, globalProvider: RMLInstancesProvider, summaryProvider: RMLInstancesProvider): SummaryInfo =
    print(summaryProvider)

  private fun print(provider: RMLInstancesProvider): SummaryInfo {
    val tuples = provider.relationsRepository.availableRelations.sorted().associateWith { provider.getTuples(it, -1) }
    return object : SummaryInfo {
      override val code = tuples.values.flatten().joinToString("\n")
      override val functionInfo = listOf(MetaInfo("Summary", tuples.map { (relation, list) -> relation to "${list.size}" }))
    }
  }
}
