package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.DomainElementType

/**
 * Represents boolean value.
 */
class Bool : DomainElementType()
