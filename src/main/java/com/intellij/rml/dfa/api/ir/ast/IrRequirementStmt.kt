/*
 * Instruction requiring a comparison to hold; its only child is that condition, dispatched through
 * the condition's own accept.
 */
package com.intellij.rml.dfa.api.ir.ast

class IrRequirementStmt(val condition: IrComparisonCondition) : IrInstruction {
  override fun toString(): String = "REQUIRE: $condition"
  override fun accept(visitor: IrInstructionsVisitor) {
    visitor.visitRequirementStmt(this)
  }

  override fun acceptChildren(visitor: IrVisitor) {
    condition.accept(visitor)
  }
}
