package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.DomainElementType

/**
 * Context domain element type.
 */
class Context : DomainElementType()
