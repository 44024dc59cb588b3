package com.intellij.rml.dfa.impl.symtable

import com.intellij.rml.dfa.BaseRelationKind
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.domains.DomainType
import com.intellij.rml.dfa.domains.DomainTypeManager
import com.intellij.rml.dfa.impl.providers.RmlProviderDescriptor
import com.intellij.rml.dfa.symtable.SymbolTable

/**
 * A symbol table that attributes are added to one at a time, each with where it came from when
 * sources are tracked.
 */
open class MutableSymbolTable(typeManager: DomainTypeManager, private val descriptor: RmlProviderDescriptor,
                              trackSources: Boolean) : SymbolTable(typeManager) {
  protected val availableTypesCnt = typeManager.domainTypesCount

  init {
    if (trackSources) attributeSources = Array(availableTypesCnt) { HashMap<Attribute, Pair<String, String>>() }
  }

  /**
   * Adds the attribute as SymbolTable.addAttribute does for this kind of provider; true when the
   * table did not hold it before.
   */
  fun addAttribute(attr: Attribute, type: DomainType, source: String, reason: String): Boolean {
    if (containsAttribute(type.index, attr)) return false
    addAttribute(attr, type, descriptor == BaseRelationKind.Global)
    if (!containsAttribute(type.index, attr)) return false
    attributeSources?.get(type.index)?.put(attr, source to reason)
    return true
  }
}
