/*
 * Holds one debug step: its display text, processed tuple/assignment pairs, and inputs.
 */
package com.intellij.rml.dfa.scripts.rml

import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.scripts.rml.ast.StmtRelAssign

class DebugStep(
  val text: String,
  val processed: Set<Pair<DFATuple, StmtRelAssign>>,
  val inputs: List<DebugStepInput>,
)
