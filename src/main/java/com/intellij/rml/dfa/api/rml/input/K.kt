/*
 * Domain type over Context values, named "Context", with no IR identifier mapping.
 */
package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlDomainType

class K : RmlDomainType<Context>("Context")
