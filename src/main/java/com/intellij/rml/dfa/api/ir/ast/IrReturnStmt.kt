/*
 * Instruction returning expr; acceptChildren dispatches only to that expression, printed after
 * "RETURN: ".
 */
package com.intellij.rml.dfa.api.ir.ast

class IrReturnStmt(val expr: IrExpr) : IrInstruction {
  override fun toString(): String = "RETURN: $expr"
  override fun accept(visitor: IrInstructionsVisitor) {
    visitor.visitReturnStmt(this)
  }

  override fun acceptChildren(visitor: IrVisitor) {
    expr.accept(visitor)
  }
}
