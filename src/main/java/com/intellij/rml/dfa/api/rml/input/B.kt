/*
 * Domain type over Bool values, named "Boolean", with no IR identifier mapping.
 */
package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlDomainType

class B : RmlDomainType<Bool>("Boolean")
