package com.intellij.rml.dfa.analyzes.extensions

import com.intellij.rml.dfa.api.rml.input.C
import com.intellij.rml.dfa.api.rml.input.F
import com.intellij.rml.dfa.api.rml.input.K
import com.intellij.rml.dfa.api.rml.input.M
import com.intellij.rml.dfa.api.rml.input.O
import com.intellij.rml.dfa.api.rml.input.R
import com.intellij.rml.dfa.api.rml.input.S
import com.intellij.rml.dfa.api.rml.input.V
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation3
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation4
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation5

/**
 * The call at the statement, made in the caller's context K1, runs the callee in context K2.
 */
val callContext = RmlRelation3<S, K, K>("CallContext")

/**
 * The function's exit is reached in the context (a summary: the callers read their callees').
 */
val functionReachableExit = RmlRelation2<M, K>("FunctionReachableExit")

/**
 * Fields that a write through the unknown field does not reach.
 */
val magicField = RmlRelation1<F>("MagicField")

/**
 * At the call of M in context K, the callee's value C1 (a placeholder, or a value standing for
 * itself) is the caller's value C2.
 */
val substitutePlaceholders = RmlRelation5<S, M, K, C, C>("SubstitutePlaceholders")

/**
 * In the context, the two values may be the same record.
 */
val aliasingConsts = RmlRelation3<K, C, C>("AliasingConsts")

/**
 * Every value that may be stored into the field anywhere in the program.
 */
val fieldPossibleValues = RmlRelation2<F, C>("FieldPossibleValues")

/**
 * The statement stores into the field of the record the variable points to.
 */
val store = RmlRelation3<S, V, F>("Store")

/**
 * The statement copies every field of the second variable's record into the first one's.
 */
val copyFields = RmlRelation3<S, V, V>("CopyFields")

/**
 * The records the function creates (named by their creation site) and their types.
 */
val curRecordInstances = RmlRelation2<C, R>("CurRecordInstances")

/**
 * The placeholders the function uses.
 */
val curPlaceholders = RmlRelation1<C>("CurPlaceholders")

/**
 * At the call site (the located object) of M, the callee's value C1 may be the caller's C2.
 */
val inputMayPointsTo = RmlRelation4<M, O, C, C>("InputMayPointsTo")

/**
 * Record types whose instances may be changed by code the analysis does not see.
 */
val tempInvalidatedRecords = RmlRelation1<R>("TempInvalidatedRecords")
