package com.intellij.rml.dfa.impl

import com.intellij.rml.dfa.api.ir.IrEnvironment
import com.intellij.rml.dfa.api.ir.ast.IrLocationID
import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation
import com.intellij.rml.dfa.summaries.SummaryEvaluator

/**
 * The output tuples of an analysis read in IR terms: an attribute that the environment knows as a
 * located object comes back as its IrLocationID, any other as the attribute itself.
 */
internal class DfaAnalysisIrResultImpl(
  val tuples: List<DFATuple>,
  evaluator: SummaryEvaluator,
  private val environment: IrEnvironment,
) {
  fun getRelation(relation: RmlRelation): List<List<Any>> =
    tuples.filter { it.relation == relation.name }.map { tuple ->
      tuple.attributes.map { attr -> environment.locations[attr]?.let { IrLocationID(attr, it) } ?: attr }
    }
}
