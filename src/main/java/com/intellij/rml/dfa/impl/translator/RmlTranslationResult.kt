/*
 * Holds one translated function's name with its global and local RML tuples and the environment
 * used to resolve its identifiers.
 */
package com.intellij.rml.dfa.impl.translator

import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.api.ir.IrEnvironment
import com.intellij.rml.dfa.api.ir.ast.IrIdentifier

internal data class RmlTranslationResult(
  val name: IrIdentifier,
  val globalTuples: List<DFATuple>,
  val localTuples: List<DFATuple>,
  val environment: IrEnvironment,
)
