package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlDomainType

/**
 * Domain type over Method values, named "Method".
 */
class M : RmlDomainType<Method>("Method")
