/*
 * Domain type over Statement values, named "Statement", with no IR identifier mapping.
 */
package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlDomainType

class S : RmlDomainType<Statement>("Statement")
