/*
 * Condition with no modelled comparison; only obj is visited, and its text is always "unknown
 * condition".
 */
package com.intellij.rml.dfa.api.ir.ast

class IrUnsupportedCondition(override val obj: ObjectID) : IrCondition {
  override fun accept(visitor: IrConditionsVisitor) {
    visitor.visitUnsupportedCondition(this)
  }

  override fun acceptChildren(visitor: IrVisitor) {
    obj.accept(visitor)
  }

  override fun toString(): String = "unknown condition"
}
