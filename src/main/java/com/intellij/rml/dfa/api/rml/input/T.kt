/*
 * Domain type over Type values, named "Type", with no IR identifier mapping.
 */
package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlDomainType

class T : RmlDomainType<Type>("Type")
