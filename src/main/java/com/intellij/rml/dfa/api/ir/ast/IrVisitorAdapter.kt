/*
 * Base visitor that subclasses extend to react to chosen IR nodes while every other visit stays a
 * no-op. Calls climb a small hierarchy. Statements end at visitInstruction, conditions at
 * visitCondition, expressions at visitExpr, identifiers at visitIdentifier and declarations at
 * visitDeclaration. Nothing here walks into children; descent is left to accept and acceptChildren
 * on the nodes themselves.
 */
package com.intellij.rml.dfa.api.ir.ast

import com.intellij.rml.dfa.api.ir.IrProject
import com.intellij.rml.dfa.api.ir.cfg.IrCFGBlock

/**
 * Every specific visit forwards to a general fallback: visitInstruction, visitCondition, visitExpr
 * visitIdentifier or visitDeclaration. Each fallback does nothing, so override one to handle a whole category.
 * Override a specific method to handle a single kind.
 */
open class IrVisitorAdapter : IrVisitor {
    override fun visitInstruction(instruction: IrInstruction) {}

    override fun visitAssignmentStmt(assignmentStmt: IrAssignmentStmt) {
        visitInstruction(assignmentStmt)
    }

    override fun visitRequirementStmt(requirementStmt: IrRequirementStmt) {
        visitInstruction(requirementStmt)
    }

    override fun visitReturnStmt(returnStmt: IrReturnStmt) {
        visitInstruction(returnStmt)
    }

    override fun visitVarDereferenceStmt(derefStmt: IrVarDereferenceStmt) {
        visitInstruction(derefStmt)
    }

    override fun visitUncontrolledVarStmt(stmt: IrUncontrolledVarStmt) {
        visitInstruction(stmt)
    }

    override fun visitVarInvalidationStmt(irVarInvalidationStmt: IrVarInvalidationStmt) {
        visitInstruction(irVarInvalidationStmt)
    }

    override fun visitVarMayBeNilAssumptionInstruction(stmt: IrVarMayBeNilAssumptionStmt) {
        visitInstruction(stmt)
    }

    /**
     * An override here that does not call super stops both metadata and unknown statements from
     * reaching visitInstruction.
     */
    override fun visitIrMetadataStmt(metadataStmt: IrMetadataStmt) {
        visitInstruction(metadataStmt)
    }

    /**
     * Takes two hops, through visitIrMetadataStmt and then visitInstruction, so an override of
     * visitIrMetadataStmt also sees unknown statements.
     */
    override fun visitUnknownStmt(unknownStmt: IrUnknownStmt) {
        visitIrMetadataStmt(unknownStmt)
    }

    override fun visitCondition(condition: IrCondition) {}

    override fun visitComparisonCondition(condition: IrComparisonCondition) {
        visitCondition(condition)
    }

    override fun visitConstantCondition(condition: IrConstantCondition) {
        visitCondition(condition)
    }

    override fun visitUnsupportedCondition(condition: IrUnsupportedCondition) {
        visitCondition(condition)
    }

    override fun visitExpr(expr: IrExpr) {}

    override fun visitVarRefExpr(varRef: IrVarRefExpr) {
        visitExpr(varRef)
    }

    override fun visitIrConstExpr(constExpr: IrConstExpr) {
        visitExpr(constExpr)
    }

    override fun visitUnknownExpr(unknownExpr: IrUnknownExpr) {
        visitExpr(unknownExpr)
    }

    /**
     * Shared fallback for VarID and ObjectID; empty by default.
     */
    override fun visitIdentifier(identifier: IrIdentifier) {

    }

    override fun visitVarID(varID: VarID) {
        visitIdentifier(varID)
    }

    override fun visitObjectID(objectID: ObjectID) {
        visitIdentifier(objectID)
    }

    /**
     * Blocks and projects have no fallback, so a visitor that overrides only fallbacks never sees
     * them.
     */
    override fun visitBlock(block: IrCFGBlock) {}

    override fun visitProject(project: IrProject) {}

    /**
     * Fallback for function, record and field declarations.
     */
    override fun visitDeclaration(declaration: IrDeclaration) {}

    override fun visitFunctionDecl(decl: IrFunctionDecl) {
        visitDeclaration(decl)
    }

    override fun visitRecordDecl(decl: IrRecordDecl) {
        visitDeclaration(decl)
    }

    override fun visitFieldDecl(decl: IrFieldDecl) {
        visitDeclaration(decl)
    }
}
