package com.intellij.rml.dfa

import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation

/**
 * A result whose relations read back as IR objects.
 */
interface DfaAnalysisIrResult : DfaAnalysisRmlResult {
  /**
   * One row per tuple of the relation: in a column of an IR-compatible domain type the IR object
   * the attribute stands for, elsewhere the attribute itself.
   */
  fun getRelation(relation: RmlRelation): List<List<Any>>
}
