/*
 * Builds, for any given R, a relation expression that joins placeholder and unknown-instance
 * relations for c with subtypeTC from the captured r2.
 */
package com.intellij.rml.dfa.analyzes.extensions

import com.intellij.rml.dfa.api.rml.input.C
import com.intellij.rml.dfa.api.rml.input.R
import com.intellij.rml.dfa.api.rml.input.InputRelationsGlobal
import com.intellij.rml.dfa.analyzes.subtypeTC
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.scripts.rml.dsl.lang.ExpressionBuilder

class FinishExistRelation(private val b: ExpressionBuilder, private val c: C, private val r2: R) : (R) -> RmlRelationExpression {
  override fun invoke(r3: R): RmlRelationExpression {
    // The + and * operators and `some` come from the ExpressionBuilder scope opened by with(b);
    // the two summed terms take r3 and c in opposite argument order.
    return with(b) { (placeholderType(c, r3, some) + InputRelationsGlobal.unknownInstance(r3, c)) * subtypeTC(r2, r3) }
  }
}
