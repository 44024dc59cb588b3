package com.intellij.rml.dfa.api.ir.ast

/**
 * Implementation of visitor dispatching,
 * it manages visiting of all instructions and expressions in all ASTs of an instruction
 * recursively
 */
open class IrRecursiveVisitor : IrVisitorAdapter() {
  /**
   * Each generic hook descends through acceptChildren, so nested expressions and identifiers are
   * reached.
   */
  override fun visitInstruction(instruction: IrInstruction) = instruction.acceptChildren(this)
  override fun visitCondition(condition: IrCondition) = condition.acceptChildren(this)

  override fun visitExpr(expr: IrExpr) = expr.acceptChildren(this)
}
