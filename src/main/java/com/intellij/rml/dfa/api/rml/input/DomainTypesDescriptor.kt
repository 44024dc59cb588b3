package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlDomainType
import kotlin.reflect.KClass

/**
 * The domain types of an analysis by name, and how each is laid out. Written kotlin.String, since
 * String in this package is a domain element class.
 */
class DomainTypesDescriptor(
  val domainTypeNames: List<kotlin.String>,
  val integerDomainTypes: Set<kotlin.String>,
  val contextType: kotlin.String?,
  val fixedBitLength: Map<kotlin.String, Int>,
  val domainTypesClasses: List<KClass<out RmlDomainType<*>>> = emptyList(),
  val domainsWithLocalLookup: Set<kotlin.String> = emptySet(),
  val domainsWithLocalAndGlobalLookup: Set<kotlin.String> = emptySet(),
)
