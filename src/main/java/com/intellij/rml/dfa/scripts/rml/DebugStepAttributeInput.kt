/*
 * Debug input whose text puts the operator between two attribute strings.
 */
package com.intellij.rml.dfa.scripts.rml

import com.intellij.rml.dfa.scripts.rml.dsl.ast.AttributeBinOp

class DebugStepAttributeInput(
  attr1: String,
  attr2: String,
  op: AttributeBinOp,
) : DebugStepInput("$attr1 $op $attr2")
