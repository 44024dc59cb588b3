/*
 * Comparison operators with negation, operand swapping and text round-tripping through toString
 * and parse.
 */
package com.intellij.rml.dfa.api.ir.ast

enum class IrEqualityKind {
  EQ, NEQ, LT, GT, LTEQ, GTEQ;

  /**
   * Logical negation, e.g. not (a < b) is a >= b.
   */
  fun invert(): IrEqualityKind = when (this) {
    EQ -> NEQ
    NEQ -> EQ
    LT -> GTEQ
    GT -> LTEQ
    LTEQ -> GT
    GTEQ -> LT
  }

  /**
   * Kind after swapping operands, e.g. a < b is b > a; EQ and NEQ stay.
   */
  fun flip(): IrEqualityKind = when (this) {
    EQ -> EQ
    NEQ -> NEQ
    LT -> GT
    GT -> LT
    LTEQ -> GTEQ
    GTEQ -> LTEQ
  }

  /**
   * Picks one kind from each invert pair: EQ/NEQ, LT/GTEQ, LTEQ/GT.
   */
  fun isMasterComparison(): Boolean = this in setOf(IrEqualityKind.EQ, IrEqualityKind.LT, IrEqualityKind.LTEQ)

  override fun toString(): String = when (this) {
    EQ -> "=="
    NEQ -> "!="
    LT -> "<"
    GT -> ">"
    LTEQ -> "<="
    GTEQ -> ">="
  }

  companion object {
    fun parse(value: String): IrEqualityKind {
      // "<=" gives LTEQ; unmatched text makes first throw NoSuchElementException.
      return values().first { it.toString() == value }
    }
  }
}
