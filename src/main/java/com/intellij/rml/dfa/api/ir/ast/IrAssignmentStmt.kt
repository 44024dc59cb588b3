/*
 * Assignment instruction storing expression e into variable v; acceptChildren visits v first, then
 * e.
 */
package com.intellij.rml.dfa.api.ir.ast

class IrAssignmentStmt(val v: VarID, val e: IrExpr) : IrInstruction {
  override fun toString(): String = "ASSIGNMENT: $v = $e"
  override fun accept(visitor: IrInstructionsVisitor) {
    visitor.visitAssignmentStmt(this)
  }

  override fun acceptChildren(visitor: IrVisitor) {
    v.accept(visitor)
    e.accept(visitor)
  }
}
