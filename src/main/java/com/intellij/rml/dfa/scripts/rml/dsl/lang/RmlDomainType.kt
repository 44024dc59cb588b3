/*
 * Names a domain type, and the relation factories create subclasses reflectively, so each subclass
 * needs a constructor that takes no arguments.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.lang

open class RmlDomainType<T : DomainElementType>(val domainTypeName: String) {
    constructor() : this("")

    /**
     * Reading argument before it is assigned throws, because it is lateinit.
     */
    lateinit var argument: RelationArgument
}
