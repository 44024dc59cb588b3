/*
 * Turns single IR instructions into statement facts on the shared IrTranslationContext, each
 * through ctx.addStatement. Assignments, requirements, dereferences, uncontrolled-variable,
 * invalidation and may-be-nil statements each map to one relation. Returns, metadata, unknown
 * statements and any instruction without a specific visit produce no fact. They still take a
 * statement position, because translateBlock advances the numbering between all instructions.
 */
package com.intellij.rml.dfa.api.translator

import com.intellij.rml.dfa.api.ir.ast.IrAssignmentStmt
import com.intellij.rml.dfa.api.ir.ast.IrConstExpr
import com.intellij.rml.dfa.api.ir.ast.IrInstruction
import com.intellij.rml.dfa.api.ir.ast.IrInstructionsVisitor
import com.intellij.rml.dfa.api.ir.ast.IrMetadataStmt
import com.intellij.rml.dfa.api.ir.ast.IrRequirementStmt
import com.intellij.rml.dfa.api.ir.ast.IrReturnStmt
import com.intellij.rml.dfa.api.ir.ast.IrUncontrolledVarStmt
import com.intellij.rml.dfa.api.ir.ast.IrUnknownExpr
import com.intellij.rml.dfa.api.ir.ast.IrUnknownStmt
import com.intellij.rml.dfa.api.ir.ast.IrVarDereferenceStmt
import com.intellij.rml.dfa.api.ir.ast.IrVarInvalidationStmt
import com.intellij.rml.dfa.api.ir.ast.IrVarMayBeNilAssumptionStmt
import com.intellij.rml.dfa.api.ir.ast.IrVarRefExpr
import com.intellij.rml.dfa.api.rml.input.InputRelations
import com.intellij.rml.dfa.api.rml.input.InputRelationsExtra

/**
 * Open, so subclasses can override visits to add facts for their own instructions.
 */
open class IrInstructionTranslator(val ctx: IrTranslationContext) : IrInstructionsVisitor {
  override fun visitInstruction(instruction: IrInstruction) {}

  override fun visitAssignmentStmt(assignmentStmt: IrAssignmentStmt) {
    val varAttr = assignmentStmt.v.id
    val expr = assignmentStmt.e
    // A constant records its value, and the IrUnknownExpr singleton records an assignment with no
    // traceable source. A variable reference records a copy. Any other expression type adds no
    // fact.
    if (expr is IrConstExpr) {
      ctx.addStatement(InputRelations.assignmentFromConstant, varAttr, expr.valueAttr())
    } else if (expr == IrUnknownExpr) {
      ctx.addStatement(InputRelations.assignmentFromExpression, varAttr)
    } else if (expr is IrVarRefExpr) {
      ctx.addStatement(InputRelations.assignmentFromVar, varAttr, expr.v.id)
    }
  }

  override fun visitRequirementStmt(requirementStmt: IrRequirementStmt) {
    // Records only the condition's id.
    ctx.addStatement(InputRelations.assert, requirementStmt.condition.obj.id)
  }

  override fun visitReturnStmt(returnStmt: IrReturnStmt) {}

  override fun visitVarDereferenceStmt(derefStmt: IrVarDereferenceStmt) {
    // requireNotNullAfterDereference chooses between the strict and the soft dereference relation.
    // loc.id records where the dereference occurs.
    val rel = if (derefStmt.requireNotNullAfterDereference) InputRelations.varDereference else InputRelations.softVarDereference
    ctx.addStatement(rel, derefStmt.v.id, derefStmt.loc.id)
  }

  override fun visitUncontrolledVarStmt(stmt: IrUncontrolledVarStmt) {
    ctx.addStatement(InputRelationsExtra.uncontrolledVarStmt, stmt.v.id)
  }

  override fun visitVarInvalidationStmt(irVarInvalidationStmt: IrVarInvalidationStmt) {
    ctx.addStatement(InputRelationsExtra.varInvalidationStmt, irVarInvalidationStmt.v.id)
  }

  override fun visitVarMayBeNilAssumptionInstruction(stmt: IrVarMayBeNilAssumptionStmt) {
    // Marks the variable as possibly nil from this statement on.
    ctx.addStatement(InputRelations.nullableVar, stmt.v.id)
  }

  override fun visitIrMetadataStmt(metadataStmt: IrMetadataStmt) {}

  override fun visitUnknownStmt(unknownStmt: IrUnknownStmt) {}
}
