/*
 * Coarse type tags for IR expressions; IrUnknownExpr always reports Unknown.
 */
package com.intellij.rml.dfa.api.ir.ast

enum class IrType {
  Boolean, Integer, Float, Complex, String, Pointer, Unknown
}
