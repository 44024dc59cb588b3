/*
 * Condition comparing two expressions with an IrEqualityKind and tied to obj; acceptChildren
 * visits left then right, but not obj.
 */
package com.intellij.rml.dfa.api.ir.ast

class IrComparisonCondition(val left: IrExpr, val right: IrExpr, val kind: IrEqualityKind, override val obj: ObjectID) :
  IrCondition {
  override fun accept(visitor: IrConditionsVisitor) {
    visitor.visitComparisonCondition(this)
  }

  override fun acceptChildren(visitor: IrVisitor) {
    left.accept(visitor)
    right.accept(visitor)
  }

  override fun toString(): String = "$left $kind $right"
}
