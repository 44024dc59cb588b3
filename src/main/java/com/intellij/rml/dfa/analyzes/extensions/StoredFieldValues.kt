/*
 * Relates the value c2 stored into field f at s in context k of a record aliasing c1; the free
 * variables are the target v1, the source v2 and v1's constant c.
 */
package com.intellij.rml.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.incomingPT
import com.intellij.rml.dfa.api.rml.input.C
import com.intellij.rml.dfa.api.rml.input.F
import com.intellij.rml.dfa.api.rml.input.InputRelations
import com.intellij.rml.dfa.api.rml.input.K
import com.intellij.rml.dfa.api.rml.input.S
import com.intellij.rml.dfa.api.rml.input.V
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.scripts.rml.dsl.lang.ExpressionBuilder

// Value c2 stored into field f of a record aliased with c1 at s in context k
internal class StoredFieldValues(
    private val builder: ExpressionBuilder,
    private val s: S,
    private val k: K,
    private val c1: C,
    private val f: F,
    private val c2: C
) : (V, V, C) -> RmlRelationExpression {

    override fun invoke(v1: V, v2: V, c: C): RmlRelationExpression = with(builder) {
        // A store from variable v2 yields c2 through v2's incoming points-to, while a store of an
        // expression has no tracked source, so any possible value of f is allowed.
        incomingPT(s, k, v1, c) *
                aliasingConsts(k, c, c1) *
                (InputRelations.storeVar(s, v1, f, v2) * incomingPT(s, k, v2, c2) +
                        InputRelations.storeExpr(s, v1, f) * fieldPossibleValues(f, c2))
    }
}
