package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlDomainType

/**
 * Domain type over Record values, named "Record".
 */
class R : RmlDomainType<Record>("Record")
