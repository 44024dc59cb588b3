package com.intellij.rml.dfa.analyzes

import com.intellij.rml.dfa.api.rml.input.F
import com.intellij.rml.dfa.api.rml.input.M
import com.intellij.rml.dfa.api.rml.input.O
import com.intellij.rml.dfa.api.rml.input.S
import com.intellij.rml.dfa.api.rml.input.V
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation3
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation4

/**
 * At the statement, the located object reads the field, which the function never initialized.
 */
val notInitializedFieldUsage = RmlRelation4<S, O, F, M>("NotInitializedFieldUsage")

/**
 * At the statement, the located object reads the variable before any value was assigned to it.
 */
val notInitializedVarUsage = RmlRelation3<S, O, V>("NotInitializedVarUsage")
