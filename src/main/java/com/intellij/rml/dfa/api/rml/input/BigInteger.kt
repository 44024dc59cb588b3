package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.DomainElementType

/**
 * BigInteger represents an integer value.
 */
class BigInteger : DomainElementType()
