/*
 * Instruction stating that variable v may be nil; accept dispatches to
 * visitVarMayBeNilAssumptionInstruction, and acceptChildren visits only v.
 */
package com.intellij.rml.dfa.api.ir.ast

class IrVarMayBeNilAssumptionStmt(val v: VarID) : IrInstruction {
    override fun accept(visitor: IrInstructionsVisitor) {
        visitor.visitVarMayBeNilAssumptionInstruction(this)
    }

    override fun acceptChildren(visitor: IrVisitor) {
        v.accept(visitor)
    }

    override fun toString(): String {
        return "[GO] VAR_MAYBE_NIL: $v"
    }

}
