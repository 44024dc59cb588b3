package com.intellij.rml.dfa.api.ir.ast

import com.intellij.rml.dfa.api.ir.cfg.IrCFGBlock

/**
 * Adds identifier and block visits to the expression, condition and instruction visitor
 * interfaces.
 */
interface IrVisitor : IrExpressionsVisitor, IrConditionsVisitor, IrInstructionsVisitor {
    fun visitBlock(block: IrCFGBlock)

    fun visitIdentifier(identifier: IrIdentifier)

    fun visitVarID(varID: VarID)

    fun visitObjectID(objectID: ObjectID)
}
