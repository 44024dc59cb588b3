/*
 * Declares Constant, a domain element type with no members of its own.
 */
package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.DomainElementType

class Constant : DomainElementType()
