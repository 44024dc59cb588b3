/*
 * Sealed root of conditions; each carries an ObjectID and dispatches through accept and
 * acceptChildren.
 */
package com.intellij.rml.dfa.api.ir.ast

sealed interface IrCondition {
  val obj: ObjectID

  fun accept(visitor: IrConditionsVisitor)
  fun acceptChildren(visitor: IrVisitor)
}
