/*
 * Double-dispatch target for instructions: each statement's accept calls one specific method here.
 * Implementers must supply every method except the five whole-program ones below, which default to
 * visitInstruction. A visitor whose visitInstruction descends, such as IrRecursiveVisitor,
 * therefore walks the children of those statements unless it overrides them.
 */
package com.intellij.rml.dfa.api.ir.ast

interface IrInstructionsVisitor {
  fun visitInstruction(instruction: IrInstruction)

  fun visitAssignmentStmt(assignmentStmt: IrAssignmentStmt)
  fun visitRequirementStmt(requirementStmt: IrRequirementStmt)
  fun visitReturnStmt(returnStmt: IrReturnStmt)
  fun visitVarDereferenceStmt(derefStmt: IrVarDereferenceStmt)
  fun visitUncontrolledVarStmt(stmt: IrUncontrolledVarStmt)
  fun visitVarInvalidationStmt(irVarInvalidationStmt: IrVarInvalidationStmt)
  fun visitVarMayBeNilAssumptionInstruction(stmt: IrVarMayBeNilAssumptionStmt)

  /**
   * IrUnknownStmt extends IrMetadataStmt, yet its accept calls visitUnknownStmt rather than this
   * method.
   */
  fun visitIrMetadataStmt(metadataStmt: IrMetadataStmt)
  fun visitUnknownStmt(unknownStmt: IrUnknownStmt)

  /**
   * The whole-program statements fall back to visitInstruction unless overridden.
   */
  fun visitLoadStmt(stmt: IrLoadStmt) = visitInstruction(stmt)
  fun visitStoreStmt(stmt: IrStoreStmt) = visitInstruction(stmt)
  fun visitStaticCallStmt(stmt: IrStaticCallStmt) = visitInstruction(stmt)
  fun visitVirtualCallStmt(stmt: IrVirtualCallStmt) = visitInstruction(stmt)
  fun visitNewRecordStmt(stmt: IrNewRecordStmt) = visitInstruction(stmt)
}
