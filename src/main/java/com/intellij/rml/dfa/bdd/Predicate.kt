/*
 * Predicate trees over numbered variables: constants, possibly negated variable literals, binary
 * And/Or, and an If choosing between two subtrees by a variable.
 */
package com.intellij.rml.dfa.bdd

/**
 * Predicate with a plain (non-shared) tree structure.
 */
sealed class Predicate {
  object ConstTrue : Predicate()
  object ConstFalse : Predicate()
  class Var(val variable: Int, val negated: Boolean) : Predicate()

  class And(val left: Predicate, val right: Predicate) : Predicate()
  class Or(val left: Predicate, val right: Predicate) : Predicate()

  class If(val variable: Int, val thenBranch: Predicate, val elseBranch: Predicate) : Predicate()

}
