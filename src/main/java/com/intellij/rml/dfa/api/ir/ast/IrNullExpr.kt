/*
 * Singleton pointer-typed constant whose text is DFAConstants.nullPointer; visitors receive it
 * through visitIrConstExpr.
 */
package com.intellij.rml.dfa.api.ir.ast

import com.intellij.rml.dfa.api.rml.DFAConstants

object IrNullExpr : IrConstExpr(DFAConstants.nullPointer, IrType.Pointer)
