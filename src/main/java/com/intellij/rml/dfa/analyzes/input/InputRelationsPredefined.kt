package com.intellij.rml.dfa.analyzes.input

import com.intellij.rml.dfa.api.rml.input.B
import com.intellij.rml.dfa.api.rml.input.C
import com.intellij.rml.dfa.api.rml.input.F
import com.intellij.rml.dfa.api.rml.input.InputRelationsExtra
import com.intellij.rml.dfa.api.rml.input.InputRelationsInitial
import com.intellij.rml.dfa.api.rml.input.M
import com.intellij.rml.dfa.api.rml.input.N
import com.intellij.rml.dfa.api.rml.input.P
import com.intellij.rml.dfa.api.rml.input.RelationSet
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation2

/**
 * Each relation's string name is its property name with an upper-case first letter, so keep the two
 * in step when renaming. The relations declared in InputRelationsExtra and InputRelationsInitial
 * are the same objects here, so each name has one declaration.
 */
object InputRelationsPredefined: RelationSet() {
    val predefinedConstant: RmlRelation1<C> = InputRelationsExtra.predefinedConstant

    /**
     * The two-argument relations take their column types in the order given, as in P, P here or B,
     * C in BoolToInt.
     */
    val invertedComparison: RmlRelation2<P, P> = InputRelationsInitial.invertedComparison

    val flippedComparison: RmlRelation2<P, P> = InputRelationsInitial.flippedComparison

    val masterComparison: RmlRelation1<P> = InputRelationsInitial.masterComparison

    val placeholderValue: RmlRelation2<N, C> = createRelation2<N, C>("PlaceholderValue")

    val aliasingContext: RmlRelation1<N> = createRelation1<N>("AliasingContext")

    val boolToInt: RmlRelation2<B, C> = createRelation2<B, C>("BoolToInt")

    val emptyMethod: RmlRelation1<M> = createRelation1<M>("EmptyMethod")

    val notInitializedConstant: RmlRelation1<C> = createRelation1<C>("NotInitializedConstant")

    val mapKeysField: RmlRelation1<F> = createRelation1<F>("MapKeysField")

    val unknownField: RmlRelation1<F> = createRelation1<F>("UnknownField")
}
