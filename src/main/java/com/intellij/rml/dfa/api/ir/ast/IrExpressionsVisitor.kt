/*
 * Double-dispatch target for expressions; IrConstExpr, including IrNullExpr, arrives at
 * visitIrConstExpr.
 */
package com.intellij.rml.dfa.api.ir.ast

interface IrExpressionsVisitor {
  fun visitExpr(expr: IrExpr)
  fun visitVarRefExpr(varRef: IrVarRefExpr)
  fun visitIrConstExpr(constExpr: IrConstExpr)
  fun visitUnknownExpr(unknownExpr: IrUnknownExpr)
}
