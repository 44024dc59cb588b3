package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlDomainType

/**
 * Domain type over any non-null value, named "Object".
 */
class O : RmlDomainType<Any>("Object")
