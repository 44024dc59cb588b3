package com.intellij.rml.dfa.api.ir.ast

import com.intellij.rml.dfa.scripts.rml.dsl.lang.DomainElementType
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlDomainType

/**
 * A domain type whose attributes stand for IR identifiers of class ID. DomainTypeManager reads ID
 * from the second type argument of the first supertype, so a domain type extends this class
 * directly.
 */
open class RmlIrCompatibleDomainType<T : DomainElementType, ID : IrIdentifier>(domainTypeName: String) :
    RmlDomainType<T>(domainTypeName)
