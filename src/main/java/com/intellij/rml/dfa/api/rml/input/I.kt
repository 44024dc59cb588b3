/*
 * Domain type over Node values, named "Node", with no IR identifier mapping.
 */
package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlDomainType

class I : RmlDomainType<Node>("Node")
