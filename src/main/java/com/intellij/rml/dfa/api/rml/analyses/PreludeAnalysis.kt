package com.intellij.rml.dfa.api.rml.analyses

import com.intellij.rml.dfa.api.rml.input.C
import com.intellij.rml.dfa.api.rml.input.O
import com.intellij.rml.dfa.api.rml.input.S
import com.intellij.rml.dfa.api.rml.input.V
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation2

/**
 * The column types come from the type arguments, which need a constructor with no required
 * parameters; otherwise these top-level values throw when first initialized.
 */
val jump = RmlRelation2<S, S>("Jump")
val assigned = RmlRelation2<S, V>("Assigned")
val statementWithCondition = RmlRelation2<S, O>("StatementWithCondition")
val varPossibleValues = RmlRelation2<V, C>("VarPossibleValues")
val startVarValues = RmlRelation2<V, C>("StartVarValues")
val valueUsed = RmlRelation2<S, V>("ValueUsed")
