package com.intellij.rml.dfa.api.rml.analyses

import com.intellij.rml.dfa.api.rml.input.C
import com.intellij.rml.dfa.api.rml.input.O
import com.intellij.rml.dfa.api.rml.input.S
import com.intellij.rml.dfa.api.rml.input.V
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation2
import kotlin.reflect.full.createInstance

/**
 * createInstance needs S, V, O and C to have a constructor with no required parameters; otherwise
 * it throws when these top-level values are first initialized.
 */
val Jump = RmlRelation2<S, S>("Jump", S::class.createInstance(), S::class.createInstance())
val Assigned = RmlRelation2<S, V>("Assigned", S::class.createInstance(), V::class.createInstance())
val StatementWithCondition = RmlRelation2<S, O>("StatementWithCondition", S::class.createInstance(), O::class.createInstance())
val VarPossibleValues = RmlRelation2<V, C>("VarPossibleValues", V::class.createInstance(), C::class.createInstance())
val StartVarValues = RmlRelation2<V, C>("StartVarValues", V::class.createInstance(), C::class.createInstance())
val ValueUsed = RmlRelation2<S, V>("ValueUsed", S::class.createInstance(), V::class.createInstance())
