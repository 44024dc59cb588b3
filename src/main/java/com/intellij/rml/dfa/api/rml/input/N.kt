/*
 * Domain type over Int values, named "Integer", with no IR identifier mapping.
 */
package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlDomainType

class N : RmlDomainType<Int>("Integer")
