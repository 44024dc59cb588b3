package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlDomainType

/**
 * Domain type over Variable values, named "Variable".
 */
class V : RmlDomainType<Variable>("Variable")
