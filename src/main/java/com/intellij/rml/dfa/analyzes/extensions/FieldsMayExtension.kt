/*
 * Declares named relations used by the field-sensitive points-to extensions. Each value only pairs
 * a relation name with its column types; rules in the extensions fill these relations or read
 * them.
 */
package com.intellij.rml.dfa.analyzes.extensions

import com.intellij.rml.dfa.api.rml.input.B
import com.intellij.rml.dfa.api.rml.input.C
import com.intellij.rml.dfa.api.rml.input.F
import com.intellij.rml.dfa.api.rml.input.K
import com.intellij.rml.dfa.api.rml.input.M
import com.intellij.rml.dfa.api.rml.input.O
import com.intellij.rml.dfa.api.rml.input.R
import com.intellij.rml.dfa.api.rml.input.S
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation3
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation4
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation5

val incomingHeapPT =
RmlRelation5<S, K, C, F, C>("IncomingHeapPT")

val outgoingHeapPT =
RmlRelation5<S, K, C, F, C>("OutgoingHeapPT")

/**
 * Unlike the incoming and outgoing heap relations, this one starts with an M column.
 * FieldsMustExtension lists it as an input and overwrites it in its finish program from
 * fieldsFinish2.
 */
val modifiedHeapPT =
RmlRelation5<M, K, C, F, C>("ModifiedHeapPT")

/**
 * Shares the first three column types with modifiedHeapPT but ends with O and F columns.
 */
val fieldValueUsage =
RmlRelation5<M, K, C, O, F>("FieldValueUsage")

val heapPTFilter = RmlRelation4<S, C, F, C>("HeapPTFilter")

val recordHasField = RmlRelation3<C, F, B>("RecordHasField")

val invalidatedField = RmlRelation1<F>("InvalidatedField")

val summaryValue = RmlRelation1<C>("SummaryValue")

val allRecordInstances = RmlRelation2<C, R>("AllRecordInstances")
