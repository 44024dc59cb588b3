/*
 * Builds one DomainType per given name at construction and answers lookups by name or by position.
 * Each type's index is its position in the name list. The sets and map decide whether the type is
 * integer-valued, whether it is the context type, its fixed bit length (-1 when absent) and its
 * lookup mode.
 */
package com.intellij.rml.dfa.domains

import com.intellij.rml.dfa.summaries.DFAInternalException

class DomainTypeManager(domainTypeNames: List<String>, integerDomainTypes: Set<String>, contextType: String?,
  fixedBitLength: Map<String, Int>, domainsWithLocalLookup: Set<String>,
  domainsWithLocalAndGlobalLookup: Set<String>) {

  val availableDomainTypes: MutableList<DomainType> = ArrayList()

  private val nameToType = LinkedHashMap<String, DomainType>()

  init {
    for ((index, domainType) in domainTypeNames.withIndex()) {
      //TODO verify that names don't overlap
      val lookupMode = when {
        domainsWithLocalLookup.contains(domainType) -> DomainType.LookupMode.LOCAL
        domainsWithLocalAndGlobalLookup.contains(domainType) -> DomainType.LookupMode.LOCAL_AND_GLOBAL
        else -> DomainType.LookupMode.GLOBAL
      }
      val newDomainType = DomainType(domainType, index, integerDomainTypes.contains(domainType),
        domainType == contextType, fixedBitLength[domainType] ?: -1,
        lookupMode)
      newDomainType.installDomains(index, domainTypeNames.size)
      availableDomainTypes.add(newDomainType)
      // A repeated name overwrites the earlier map entry while both stay in availableDomainTypes,
      // so name and index lookups then differ.
      nameToType[domainType] = newDomainType
    }
  }

  private fun getDomainTypeOrNull(domainType: String): DomainType? {
    return nameToType[domainType]
  }

  fun getDomainType(domainType: String): DomainType {
    val result = getDomainTypeOrNull(domainType)
    // Unknown names throw instead of giving null, so check with containDomainType first.
    return result ?: throw DFAInternalException()
  }

  fun getDomainType(idx: Int): DomainType {
    return availableDomainTypes[idx]
  }

  fun containDomainType(domainType: String): Boolean {
    return nameToType.containsKey(domainType)
  }

  val domainTypesCount: Int
    get() = availableDomainTypes.size

}
