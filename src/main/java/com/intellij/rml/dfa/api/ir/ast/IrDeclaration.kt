package com.intellij.rml.dfa.api.ir.ast

import com.intellij.rml.dfa.api.ir.IrLocation

/**
 * A named declaration of the program. accept calls the visitor's method for the concrete kind;
 * acceptChildren visits the identifiers and nested declarations it holds.
 */
interface IrDeclaration {
    val name: IrIdentifier
    val location: IrLocation

    fun accept(visitor: IrVisitor)
    fun acceptChildren(visitor: IrVisitor)
}
