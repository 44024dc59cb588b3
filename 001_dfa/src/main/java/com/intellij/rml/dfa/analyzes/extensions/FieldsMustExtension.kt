package com.intellij.rml.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.F
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.R
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation3
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation4

val FieldMustPointsTo =
RmlRelation3<C, F, C>("FieldMustPointsTo")

/**
 * Same C, F, C layout as FieldMustPointsTo, HeapPTStart and CurrentInputHeapPT.
 */
val FieldMayPointsTo =
RmlRelation3<C, F, C>("FieldMayPointsTo")

val InvalidatedRecords =
RmlRelation3<S, C, B>("InvalidatedRecords")

val HeapPTStart =
RmlRelation3<C, F, C>("HeapPTStart")

val CurrentInputHeapPT = RmlRelation3<C, F, C>("CurrentInputHeapPT")

val FieldAccess =
RmlRelation3<S, V, F>("FieldAccess")

/**
 * The C, F, C layout of CurrentInputHeapPT with an added leading M column.
 */
val InputHeapPT =
RmlRelation4<M, C, F, C>("InputHeapPT")

val AssignedField =
RmlRelation1<F>("AssignedField")

/**
 * TypeFilterExact's C, R, B layout plus a second B column.
 */
val TypeFilter = RmlRelation4<C, R, B, B>("TypeFilter")

val TypeFilterExact = RmlRelation3<C, R, B>("TypeFilterExact")

val PlaceholderType = RmlRelation3<C, R, B>("PlaceholderType")
