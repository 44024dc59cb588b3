/*
 * Generic boolean formula tree: And, Or and Not combine Condition leaves carrying any payload type
 * T.
 */
package com.intellij.rml.dfa.api.ir.cfg

sealed class IrBoolExpr<T>() {
    class And<T>(val left: IrBoolExpr<T>, val right: IrBoolExpr<T>) : IrBoolExpr<T>()
    class Or<T>(val left: IrBoolExpr<T>, val right: IrBoolExpr<T>) : IrBoolExpr<T>()
    class Not<T>(val operand: IrBoolExpr<T>) : IrBoolExpr<T>()
    class Condition<T>(val condition: T) : IrBoolExpr<T>()
}
