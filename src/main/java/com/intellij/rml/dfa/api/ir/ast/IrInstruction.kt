/*
 * Statement contract: accept selects the specific visitor method; acceptChildren visits sub-nodes.
 */
package com.intellij.rml.dfa.api.ir.ast

interface IrInstruction {
  fun accept(visitor: IrInstructionsVisitor)
  fun acceptChildren(visitor: IrVisitor)
}
