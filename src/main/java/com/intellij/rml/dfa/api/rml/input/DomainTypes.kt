/*
 * Lists fifteen domain kinds, and their names in declaration order form the domain type name list.
 */
package com.intellij.rml.dfa.api.rml.input

/**
 * Domain types.
 */
enum class DomainTypes {
    Method,
    Record,
    Type,
    Statement,
    Node,
    BigInteger,
    Variable,
    Field,
    Constant,
    Integer,
    Context,
    Object,
    String,
    Property,
    Boolean,

    ;

    companion object {
        /**
         * A getter, so each read builds a new list.
         */
        val domainTypeNames get() = DomainTypes.values().map { it.name }
    }
}
