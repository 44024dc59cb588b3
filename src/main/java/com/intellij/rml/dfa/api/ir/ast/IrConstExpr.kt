/*
 * Constant expression holding its value as text plus a type; it has no sub-nodes to visit.
 */
package com.intellij.rml.dfa.api.ir.ast

open class IrConstExpr(val value: String, override val type: IrType) : IrExpr {
  override fun accept(visitor: IrExpressionsVisitor) = visitor.visitIrConstExpr(this)

  override fun acceptChildren(visitor: IrVisitor) { /* nothing to do */ }

  override fun toString(): String = "const($value)"

  companion object {
    /**
     * Produces the text "true" or "false" with type Boolean.
     */
    fun makeBoolConst(value: Boolean): IrConstExpr {
      return IrConstExpr(value.toString(), IrType.Boolean)
    }
  }
}
