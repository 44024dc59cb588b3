package com.intellij.rml.dfa

import com.intellij.rml.dfa.api.ir.IrEnvironment
import com.intellij.rml.dfa.atttributes.DFATuple

/**
 * What a whole-program analysis gives: the tuples of the description's output relations, each
 * with the function it was found in (none for the global provider's).
 */
interface DfaAnalysisRmlResult {
  val tuples: List<DFATuple>

  /**
   * The same tuples, read in IR terms through the environment.
   */
  fun withEnvironment(environment: IrEnvironment): DfaAnalysisIrResult
}
