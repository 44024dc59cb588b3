package com.intellij.rml.dfa.impl.translator

import com.intellij.rml.dfa.attributes.DfaTuple
import com.intellij.rml.dfa.ir.IrEnvironment
import com.intellij.rml.dfa.ir.ast.IrIdentifier

/**
 * Output of one translation: global and local tuples kept apart, plus the environment.
 */
internal data class RmlTranslationResult(
  val name: IrIdentifier,
  val globalTuples: List<DfaTuple>,
  val localTuples: List<DfaTuple>,
  val environment: IrEnvironment,
)
