package com.intellij.rml.dfa.api.ir.ast

/**
 * An expression in pseudo-intermediateRepresentation
 */
sealed interface IrExpr {
  /**
   * Accepts [visitor]
   */
  fun accept(visitor: IrExpressionsVisitor)

  /**
   * Accepts the [visitor]
   * for all sub-nodes of this expression
   */
  fun acceptChildren(visitor: IrVisitor)

  /**
   * The type of this expression
   */
  val type: IrType
}
