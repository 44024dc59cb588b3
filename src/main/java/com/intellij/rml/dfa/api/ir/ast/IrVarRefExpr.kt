/*
 * Expression reading variable v with a given IrType; acceptChildren visits v but not the type, and
 * toString prints var(v).
 */
package com.intellij.rml.dfa.api.ir.ast

class IrVarRefExpr(val v: VarID, override val type: IrType) : IrExpr {

    override fun accept(visitor: IrExpressionsVisitor) {
        visitor.visitVarRefExpr(this)
    }

    override fun acceptChildren(visitor: IrVisitor) {
        v.accept(visitor)
    }

    override fun toString(): String {
        return "var($v)"
    }
}
