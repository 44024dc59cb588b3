package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.DomainElementType

/**
 * Field should be used for program fields.
 */
class Field : DomainElementType()
