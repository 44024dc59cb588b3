/*
 * Extension helpers that convert IR values into Attributes. Constants keep their value, statement
 * numbers become decimal strings, booleans map to the DFA true and false constants, and comparison
 * kinds use their toString names.
 */
package com.intellij.rml.dfa.api.translator

import com.intellij.rml.dfa.api.ir.ast.IrConstExpr
import com.intellij.rml.dfa.api.ir.ast.IrEqualityKind
import com.intellij.rml.dfa.api.rml.DFAConstants
import com.intellij.rml.dfa.atttributes.Attribute

fun IrConstExpr.valueAttr() = Attribute(value)

fun Int.stmtAttr() = Attribute("$this")

fun Boolean.boolAttr() = if (this) Attribute(DFAConstants.trueValue) else Attribute(DFAConstants.falseValue)

fun IrEqualityKind.attr() = Attribute(toString())
