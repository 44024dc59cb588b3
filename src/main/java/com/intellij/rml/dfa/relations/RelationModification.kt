/*
 * Describes a change to a relation's domain list and applies it. The result comes from
 * extendDomains or exists.
 */
package com.intellij.rml.dfa.relations

import com.intellij.rml.dfa.domains.DomainTypeManager
import com.intellij.rml.dfa.ui.DummyThreadCallback

sealed interface RelationModification {
  class AddDomain(val position: Int, val domainType: String) : RelationModification
  class RemoveDomain(val position: Int) : RelationModification
}

fun IRelation.modify(modification: RelationModification, domainTypeManager: DomainTypeManager) : IRelation {
  return when (modification) {
    is RelationModification.AddDomain -> {
      val domainsList = this.domains.toMutableList()
      val addedDomainType = domainTypeManager.getDomainType(modification.domainType)
      // Inserts domain 0 of the named type at the position, shifting later domains right; an
      // unknown type name throws in getDomainType.
      domainsList.add(modification.position, addedDomainType.getDomain(0))
      this.extendDomains(domainsList.toTypedArray())
    }
    is RelationModification.RemoveDomain -> {
      // Removal is handed to exists at that position instead of rebuilding the domain list.
      this.exists(modification.position, DummyThreadCallback())
    }
  }
}
