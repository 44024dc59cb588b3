/*
 * Relates the values c2 that field f may take in record c1 created at s, parameterized by the
 * created type r1 and a supertype r2; s, c1, f and c2 are fixed per instance.
 */
package com.intellij.rml.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.subtypeTC
import com.intellij.rml.dfa.api.rml.input.C
import com.intellij.rml.dfa.api.rml.input.F
import com.intellij.rml.dfa.api.rml.input.InputRelations
import com.intellij.rml.dfa.api.rml.input.InputRelationsGlobal
import com.intellij.rml.dfa.analyzes.input.InputRelationsPredefined
import com.intellij.rml.dfa.api.rml.input.R
import com.intellij.rml.dfa.api.rml.input.S
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.scripts.rml.dsl.lang.ExpressionBuilder

// Possible values c2 of field f of the record c1 created at s
internal class NewRecordFieldValues(
    private val builder: ExpressionBuilder,
    private val s: S,
    private val c1: C,
    private val f: F,
    private val c2: C
) : (R, R) -> RmlRelationExpression {

    override fun invoke(r1: R, r2: R): RmlRelationExpression = with(builder) {
        // f must be declared on the supertype r2 or be the unknown field; c2 is any possible value
        // of f, or the not-initialized constant for an unset field.
        InputRelations.newRecordInstanceCreation(s, c1, r1) *
                subtypeTC(r1, r2) *
                (InputRelationsGlobal.field(f, r2) + InputRelationsPredefined.unknownField(f)) *
                (fieldPossibleValues(f, c2) + InputRelationsPredefined.notInitializedConstant(c2))
    }
}
