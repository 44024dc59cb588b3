/*
 * Holds the single shared domain layout: every domain type name, the subset treated as integers,
 * the context type's name, and fixed bit widths. The same values feed both a
 * DomainTypesDescriptor, which also lists the element classes, and a DomainTypeManager, which
 * instead receives two empty sets.
 */
package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.api.rml.DFASettings
import com.intellij.rml.dfa.domains.DomainTypeManager

/**
 * Helper for creating domain type manager.
 */
object DomainInfo {

    /**
     * Six of the fifteen DomainTypes, kept as enum names so they match the string names the
     * descriptor and manager take.
     */
    val integerDomainTypeNames =
        listOf(
            DomainTypes.Integer,
            DomainTypes.BigInteger,
            DomainTypes.Boolean,
            DomainTypes.Node,
            DomainTypes.Statement,
            DomainTypes.Context,
        )
            .map { it.name }
            .toSet()

    /**
     * Only Boolean, BigInteger and Context get a fixed width; keys are enum values and become
     * names through mapKeys below.
     */
    val fixedBitLength = mapOf(
        DomainTypes.Boolean to 1,
        DomainTypes.BigInteger to DFASettings.bigIntegerBitLength,
        DomainTypes.Context to DFASettings.numOfContextVars,
    )

    /**
     * The same layout for an analysis description.
     */
    val domainTypesDescriptor = DomainTypesDescriptor(
        DomainTypes.domainTypeNames,
        integerDomainTypeNames,
        DomainTypes.Context.name,
        fixedBitLength.mapKeys { entry -> entry.key.name },
        listOf(B::class, C::class, F::class, I::class, K::class, L::class, M::class, N::class, O::class, P::class,
               R::class, S::class, STR::class, T::class, V::class),
    )

    /**
     * Takes the same first four arguments as the descriptor above, without the class list.
     */
    val domainTypeManager = DomainTypeManager(
        DomainTypes.domainTypeNames,
        integerDomainTypeNames,
        DomainTypes.Context.name,
        fixedBitLength.mapKeys { entry -> entry.key.name },
        emptySet(),
        emptySet(),
    )
}
