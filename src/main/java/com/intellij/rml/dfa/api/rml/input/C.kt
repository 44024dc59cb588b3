/*
 * Domain type over Constant values, named "Constant", with no IR identifier mapping.
 */
package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlDomainType

class C : RmlDomainType<Constant>("Constant")
