/*
 * Instruction marking variable v as invalidated; visitors reach it through
 * visitVarInvalidationStmt and descend only into v.
 */
package com.intellij.rml.dfa.api.ir.ast

class IrVarInvalidationStmt(val v: VarID) : IrInstruction {
    override fun accept(visitor: IrInstructionsVisitor) {
        visitor.visitVarInvalidationStmt(this)
    }

    override fun acceptChildren(visitor: IrVisitor) {
        v.accept(visitor)
    }

    override fun toString(): String {
        return "VAR_INVALIDATION: $v"
    }
}
