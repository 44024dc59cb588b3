/*
 * Declares two named relations, each pairing an S element with a V element.
 */
package com.intellij.rml.dfa.api.rml.analyses

import com.intellij.rml.dfa.api.rml.input.S
import com.intellij.rml.dfa.api.rml.input.V
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation2

val uncontrolledVar = RmlRelation2<S, V>("UncontrolledVar")

val varInvalidation = RmlRelation2<S, V>("VarInvalidation")
