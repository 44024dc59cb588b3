package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation3

/**
 * Facts of the whole program, shared by the analyses of all its functions.
 */
object InputRelationsGlobal : RelationSet() {
    val staticInitializerFunction = RmlRelation1<M>("StaticInitializerFunction")

    /**
     * The global variable F, kept by the static initializer M, holds records of type R.
     */
    val globalVarType = RmlRelation3<M, F, R>("GlobalVarType")

    /**
     * The record R declares the field F.
     */
    val field = RmlRelation2<F, R>("Field")

    /**
     * The field F of the record R1 holds records of type R2.
     */
    val fieldType = RmlRelation3<R, F, R>("FieldType")

    /**
     * C is an instance of R that comes from outside the program.
     */
    val unknownInstance = RmlRelation2<R, C>("UnknownInstance")

    /**
     * The record R1 is R2 or one of its sub-records, however deep.
     */
    val subtypeTC = RmlRelation2<R, R>("SubtypeTC")
}
