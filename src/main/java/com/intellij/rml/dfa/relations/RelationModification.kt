package com.intellij.rml.dfa.relations

sealed interface RelationModification {
  /**
   * AddDomain inserts the new domain before the one currently at position.
   */
  class AddDomain(val position: Int, val domainType: String) : RelationModification
  class RemoveDomain(val position: Int) : RelationModification
}
