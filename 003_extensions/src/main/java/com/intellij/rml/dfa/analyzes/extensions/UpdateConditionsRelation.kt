package com.intellij.rml.dfa.analyzes.extensions

import com.intellij.rml.dfa.api.rml.input.O
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.scripts.rml.dsl.lang.ExpressionBuilder

// Union of two existential sub-relations built for the given input.
object UpdateConditionsRelation : (ExpressionBuilder, O) -> RmlRelationExpression {
  override fun invoke(builder: ExpressionBuilder, o: O): RmlRelationExpression =
    with(builder) {
      // exist and + resolve through the builder scope, and both halves are built from the same
      // builder and input.
      exist(UpdateConditionsFirst(builder = builder, o = o)) + exist(UpdateConditionsSecond(builder = builder, o = o))
    }
}
