/*
 * Instruction marking variable v as uncontrolled, printed as VAR_LEAK; v is its only visited
 * child.
 */
package com.intellij.rml.dfa.api.ir.ast

class IrUncontrolledVarStmt(val v: VarID) : IrInstruction {
  override fun accept(visitor: IrInstructionsVisitor) {
    visitor.visitUncontrolledVarStmt(this)
  }

  override fun acceptChildren(visitor: IrVisitor) {
    v.accept(visitor)
  }

  override fun toString(): String = "VAR_LEAK: $v"
}
