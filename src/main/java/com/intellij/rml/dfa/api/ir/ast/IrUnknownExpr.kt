/*
 * Singleton expression of Unknown type with no children; visitors receive it through
 * visitUnknownExpr.
 */
package com.intellij.rml.dfa.api.ir.ast

object IrUnknownExpr : IrExpr {
  override fun accept(visitor: IrExpressionsVisitor) = visitor.visitUnknownExpr(this)

  override fun acceptChildren(visitor: IrVisitor) { /* nothing to do */ }

  override fun toString(): String = "unknown"

  override val type: IrType = IrType.Unknown
}
