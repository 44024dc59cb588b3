package com.intellij.rml.dfa.analyzes.extensions

import com.intellij.rml.dfa.api.rml.input.O
import com.intellij.rml.dfa.api.rml.input.S
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation2

/**
 * The condition at the statement, a located object, is never evaluated.
 */
val deadCondition = RmlRelation2<S, O>("DeadCondition")
