package com.intellij.rml.dfa.api.ir.ast

import com.intellij.rml.dfa.api.ir.IrProject
import com.intellij.rml.dfa.api.ir.cfg.IrCFGBlock

/**
 * Adds identifier, block, declaration and project visits to the expression, condition and
 * instruction visitor interfaces.
 */
interface IrVisitor : IrExpressionsVisitor, IrConditionsVisitor, IrInstructionsVisitor {
    fun visitBlock(block: IrCFGBlock)

    fun visitIdentifier(identifier: IrIdentifier)

    fun visitVarID(varID: VarID)

    fun visitObjectID(objectID: ObjectID)

    fun visitProject(project: IrProject)

    /**
     * Called for every declaration before its children are visited; overriding it does not stop
     * the descent of IrRecursiveVisitor.
     */
    fun visitDeclaration(declaration: IrDeclaration)

    fun visitFunctionDecl(decl: IrFunctionDecl)

    fun visitRecordDecl(decl: IrRecordDecl)

    fun visitFieldDecl(decl: IrFieldDecl)
}
