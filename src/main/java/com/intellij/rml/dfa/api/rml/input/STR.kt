/*
 * Domain type over String values, named "String", with no IR identifier mapping.
 */
package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlDomainType

class STR : RmlDomainType<String>("String")
