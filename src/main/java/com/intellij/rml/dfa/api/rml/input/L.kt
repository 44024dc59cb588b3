/*
 * Domain type over BigInteger values, named "BigInteger", with no IR identifier mapping.
 */
package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlDomainType

class L : RmlDomainType<BigInteger>("BigInteger")
