package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlDomainType

/**
 * Domain type over Field values, named "Field".
 */
class F : RmlDomainType<Field>("Field")
