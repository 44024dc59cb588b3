/*
 * Condition fixed to one outcome, branch; only obj is visited as a child, printed like "const true
 * [obj]".
 */
package com.intellij.rml.dfa.api.ir.ast

class IrConstantCondition(val branch: Boolean, override val obj: ObjectID) : IrCondition {
  override fun accept(visitor: IrConditionsVisitor) {
    visitor.visitConstantCondition(this)
  }

  override fun acceptChildren(visitor: IrVisitor) {
    obj.accept(visitor)
  }

  override fun toString(): String = "const $branch [$obj]"
}
