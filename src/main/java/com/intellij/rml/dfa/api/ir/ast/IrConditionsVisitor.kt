/*
 * Double-dispatch target for conditions: each concrete condition's accept calls exactly one
 * specific method here.
 */
package com.intellij.rml.dfa.api.ir.ast

interface IrConditionsVisitor {
  fun visitCondition(condition: IrCondition)
  fun visitComparisonCondition(condition: IrComparisonCondition)
  fun visitConstantCondition(condition: IrConstantCondition)
  fun visitUnsupportedCondition(condition: IrUnsupportedCondition)
}
