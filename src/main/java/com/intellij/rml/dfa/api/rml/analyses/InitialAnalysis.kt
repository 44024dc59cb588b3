/*
 * Declares top-level named relations over the input domain types, each created once when the file
 * loads. The arity of each relation matches the number suffix of its RmlRelation class.
 */
package com.intellij.rml.dfa.api.rml.analyses

import com.intellij.rml.dfa.api.rml.input.B
import com.intellij.rml.dfa.api.rml.input.C
import com.intellij.rml.dfa.api.rml.input.K
import com.intellij.rml.dfa.api.rml.input.N
import com.intellij.rml.dfa.api.rml.input.P
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation3
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation4
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation5

// Each relation takes its column names from the domain types given as type arguments.
val binaryExpansion = RmlRelation3<K, N, B>("BinaryExpansion")
val comparison = RmlRelation3<C, C, P>("Comparison")
/**
 * Same C, C, P columns as comparison, plus one trailing B column.
 */
val comparisonBool = RmlRelation4<C, C, P, B>("ComparisonBool")
/**
 * Extends comparisonBool's columns with a second B, giving five columns.
 */
val comparisonBool2 = RmlRelation5<C, C, P, B, B>("ComparisonBool2")
/**
 * Five columns that alternate P and B, starting and ending with P.
 */
val subsetComparison = RmlRelation5<P, B, P, B, P>(
  "SubsetComparison"
)
/**
 * Single-column relation over C only.
 */
val unknownConst = RmlRelation1<C>("UnknownConst")
