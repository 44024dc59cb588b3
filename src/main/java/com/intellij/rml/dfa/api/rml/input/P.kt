/*
 * Domain type over Property values, named "Property", with no IR identifier mapping.
 */
package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlDomainType

class P : RmlDomainType<Property>("Property")
