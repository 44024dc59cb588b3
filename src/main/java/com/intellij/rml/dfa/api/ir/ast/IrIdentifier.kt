package com.intellij.rml.dfa.api.ir.ast

/**
 * Properties:
 * - major identifiers are not expressions
 * - major or minor identifier is not null,
 *   it is either an eventual or a normal type, depending on the language
 * - major identifier does not support equality
 *    (it's merely a reference to some structural memory
 *    to build minor identifiers on top of that)
 */
sealed class IrIdentifier {
  /**
   * Takes the combined IrVisitor rather than an expression or instruction visitor.
   */
  abstract fun accept(visitor: IrVisitor)
}
