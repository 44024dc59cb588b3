/*
 * Declares a three-column relation named OutgoingMustAliased over S, V, V; each column type comes
 * from the domainTypeName of a fresh instance of that class.
 */
package com.intellij.rml.dfa.api.rml.analyses

import com.intellij.rml.dfa.api.rml.input.S
import com.intellij.rml.dfa.api.rml.input.V
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation3
import kotlin.reflect.full.createInstance

val outgoingMustAliased = RmlRelation3<S, V, V>("OutgoingMustAliased", listOf(S::class.createInstance(), V::class.createInstance(), V::class.createInstance()).map { it.domainTypeName })
