package com.intellij.rml.dfa.analyzes.extensions

import com.intellij.rml.dfa.api.rml.analyses.conditionVar1
import com.intellij.rml.dfa.api.rml.analyses.conditionVar2
import com.intellij.rml.dfa.api.rml.analyses.outgoingPT
import com.intellij.rml.dfa.api.rml.analyses.reached
import com.intellij.rml.dfa.api.rml.input.C
import com.intellij.rml.dfa.api.rml.input.InputRelations
import com.intellij.rml.dfa.api.rml.input.K
import com.intellij.rml.dfa.api.rml.input.O
import com.intellij.rml.dfa.api.rml.input.S
import com.intellij.rml.dfa.api.rml.input.V
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.scripts.rml.dsl.lang.ExpressionBuilder

// Union of two existential sub-relations built for the given input.
object UpdateConditionsRelation : (ExpressionBuilder, O) -> RmlRelationExpression {
  override fun invoke(builder: ExpressionBuilder, o: O): RmlRelationExpression =
    with(builder) {
      // exist and + resolve through the builder scope, and both halves are built from the same
      // builder and input.
      exist(UpdateConditionsConstComparison(builder = builder, o = o)) + exist(UpdateConditionsVarComparison(builder = builder, o = o))
    }
}

// A comparison of v with a constant at a reached jump where v holds no constant (as a variable
// never assigned): the condition can take either value. outgoingPT grows in the loop this runs in,
// hence the negation is taken outside semi-naive evaluation.
class UpdateConditionsConstComparison(private val builder: ExpressionBuilder, private val o: O) : (S, K, V) -> RmlRelationExpression {
  override fun invoke(s: S, k: K, v: V): RmlRelationExpression =
    with(builder) {
      reached(s, k) * InputRelations.conditionalJump(s, some, o, some) * conditionVar1(o, some, v, some, some) *
        disableSemiNaive { !exist<C> { c -> outgoingPT(s, k, v, c) } }
    }
}

// The same for a comparison of two variables, either of which holds no constant.
class UpdateConditionsVarComparison(private val builder: ExpressionBuilder, private val o: O) : (S, K, V, V) -> RmlRelationExpression {
  override fun invoke(s: S, k: K, v: V, w: V): RmlRelationExpression =
    with(builder) {
      reached(s, k) * InputRelations.conditionalJump(s, some, o, some) * conditionVar2(o, some, v, w, some) *
        disableSemiNaive { !exist<C> { c -> outgoingPT(s, k, v, c) } + !exist<C> { c -> outgoingPT(s, k, w, c) } }
    }
}
