/*
 * Links a mutable symbol table to other tables that number attributes differently, and builds
 * per-domain-type translation relations between them. Declared dependency relations become an
 * attribute graph, which addDependentAttributes walks to pull attributes into a table. After the
 * base sort, each dependent table gets pairs of matching attribute numbers and a list of
 * attributes it lacks. buildMapRelation turns these into two-column relations that
 * getAttributesMap reads back, so sortAttributes must run first.
 */
package com.intellij.rml.dfa.impl.symtable

import com.intellij.rml.dfa.DfaInternalException
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.domains.DomainType
import com.intellij.rml.dfa.domains.DomainTypeManager
import com.intellij.rml.dfa.RMLInstancesProvider
import com.intellij.rml.dfa.impl.providers.RmlProviderDescriptor
import com.intellij.rml.dfa.relations.IRelation
import com.intellij.rml.dfa.relations.IRelationsManager
import com.intellij.rml.dfa.impl.summaries.AttributesFilter
import com.intellij.rml.dfa.Cancellation
import com.intellij.rml.dfa.symtable.SymbolTable
import com.intellij.util.containers.MultiMap
import java.util.HashMap
import java.util.Stack

/**
 * When a dependent table's flag is set, attribute pairing walks that table's attributes instead of
 * this one's.
 */
class SymbolTableWithDependencies(typeManager: DomainTypeManager, descriptor: RmlProviderDescriptor,
                                  private val dependentTables: List<Pair<SymbolTable, Boolean>>,
                                  trackSources: Boolean) :
  MutableSymbolTable(typeManager, descriptor, trackSources) {

  // For each domain type and dependent table: pairs of the dependent table's attribute numbers and this table's attribute numbers
  private val dependentTableAttributesMap = Array(availableTypesCnt) { mutableMapOf<SymbolTable, List<Pair<Int, Int>>>() }
  /**
   * This table's numbers for attributes the dependent table lacks; stored only when the dependent
   * table has at least as many attributes of that type.
   */
  private val dependentTableMissingAttributes = Array(availableTypesCnt) { mutableMapOf<SymbolTable, List<Int>>() }
  private val dependentTableRelations = Array(availableTypesCnt) { mutableMapOf<SymbolTable, IRelation>() }
  /**
   * Maps the column-0 attribute of a dependency relation to each attribute in another non-integer
   * column of the same tuple, together with that column's type.
   */
  private val attributeDependencies = MultiMap<Attribute, Pair<Attribute, DomainType>>()
  private val typeWithDependentAttributes = mutableSetOf<DomainType>()

  fun evaluateDependentAttributes(provider: RMLInstancesProvider) {
    for (relationDecl in provider.factory.analysisDescription.attributeDependencyInfo.dependencyRelations) {
      val destRelation = provider.relationsRepository.getRelationOrNull(relationDecl.name) ?: continue
      val depType = destRelation.getDomainType(0)
      typeWithDependentAttributes.add(depType)
      val relationAttributes = destRelation.getAttributes(this)
      for (i in 1..<destRelation.domains.size) {
        val indType = destRelation.getDomainType(i)
        if (!indType.isIntegerType) {
          for (attributeTuple in relationAttributes) {
            // A tuple (a, b, c) with non-integer columns 1 and 2 gives a the entries (b, type 1)
            // and (c, type 2).
            attributeDependencies.putValue(attributeTuple[0], Pair(attributeTuple[i], indType))
          }
        }
      }
    }
  }

  fun addDependentAttributes(table: SymbolTableWithDependencies) {
    val stack = Stack<Attribute>()
    for (typeIdx in 0..<availableTypesCnt) {
      if (typeManager.getDomainType(typeIdx) in table.typeWithDependentAttributes) {
        attributesSet[typeIdx].forEach { stack.push(it) }
      }
    }

    while (!stack.isEmpty()) {
      val attribute = stack.pop()
      for (depAttribute in table.attributeDependencies[attribute]) {
        val (sourceAttribute, indType) = depAttribute
        // An attribute is pushed only when addAttribute returns true for it, so the walk follows
        // dependencies transitively through the attributes it adds.
        if (addAttribute(sourceAttribute, indType, "From dependent attribute", attribute.toString())) {
          stack.push(sourceAttribute)
        }
      }
    }
  }

  override fun sortAttributes() {
    super.sortAttributes()
    for ((dependentTable, subset) in dependentTables) {
      buildAttributesMap(dependentTable, subset)
    }
  }

  fun buildAttributesMap(sourceTable: SymbolTable, isSubset: Boolean) {
    for (typeId in 0..<typeManager.domainTypesCount) {
      val type = typeManager.getDomainType(typeId)
      if (type.isIntegerType)
        continue

      val attrsMap = HashMap<Int, Int>()
      val table = if (isSubset) sourceTable else this
      table.getAttributes(type).forEach {
        // Attributes missing from either table are skipped; because the map is keyed by source
        // number, a repeated source number keeps its last pairing.
        val sourceAttrInt = sourceTable.getAttributeIntOrNull(type, it.key) ?: return@forEach
        val destAttrInt = getAttributeIntOrNull(type, it.key) ?: return@forEach
        attrsMap[sourceAttrInt] = destAttrInt
      }
      dependentTableAttributesMap[typeId][sourceTable] = attrsMap.entries.map { Pair(it.key,  it.value) }

      val sourceTypeInfo = sourceTable.getAttributesInfo(type)
      val typeInfo = getAttributesInfo(type)
      // A smaller source table gets no missing list; buildMapRelation then takes the
      // destination-manager branch, which never reads it.
      if (sourceTypeInfo.numOfAttributes < typeInfo.numOfAttributes) continue

      dependentTableMissingAttributes[typeId][sourceTable] = getAttributes(typeId)
        .filter { !sourceTable.containsAttribute(typeId, it) }
        .map { getAttributeInt(type, it.key) }
    }
  }

  fun buildMapRelation(sourceProvider: RMLInstancesProvider, sourceManager: IRelationsManager?,
                       destProvider: RMLInstancesProvider,
                       attributesFilter: AttributesFilter?, cancellation: Cancellation) {
    val sourceTable = sourceProvider.symbolTable
    val destManager = destProvider.relationsManager
    for (typeId in 0..<typeManager.domainTypesCount) {
      val type = typeManager.getDomainType(typeId)
      if (type.isIntegerType)
        continue

      val sourceTypeInfo = sourceTable.getAttributesInfo(type)
      val typeInfo = getAttributesInfo(type)
      // Equal counts prefer the source manager; a smaller source uses the destination manager; a
      // larger source requires the source manager.
      val manager = if (sourceTypeInfo.numOfAttributes == typeInfo.numOfAttributes) {
        sourceManager ?: destManager
      } else if (sourceTypeInfo.numOfAttributes < typeInfo.numOfAttributes) {
        destManager
      } else {
        sourceManager ?: throw DfaInternalException("$sourceTable", "Migrating from immutable relation manager")
      }

      val domainTypes = arrayOf(type, type)
      var mapper = manager.makeEmptyRelation(domainTypes)

      // The unlimited attribute in both symboltables has all bits set to 1
      val sourceUnlimitedFlag = (1 shl sourceTypeInfo.bitLength) - 1
      val unlimitedFlag = (1 shl typeInfo.bitLength) - 1

      // Needs buildAttributesMap to have run for this source table, as sortAttributes does for
      // each dependent table.
      for ((sourceTableAttr, destTableAttr) in dependentTableAttributesMap[type.index][sourceTable]!!) {
        mapper = mapper.addTuple(intArrayOf(sourceTableAttr, destTableAttr))
        cancellation.checkCancelled()
      }

      if (manager == destManager) {
        // We have to make sure that common attributes are in the relation
        val commonAttributes = mapper.exists(0, cancellation).let {
          if (attributesFilter != null)
            it.unsafeUnite(attributesFilter.getRelation(manager, destProvider.symbolTable, type, it.domains), cancellation)
          else
            it
        }
        val missingAttributes = commonAttributes.complement(cancellation)
        val unlimitedRel = manager.makeSingleTuple(arrayOf(type.getDomain(0)), intArrayOf(sourceUnlimitedFlag))
        // Uncovered values are combined with the source unlimited value and united in, the
        // relation-level counterpart of the other branch's loop.
        val diffRel = missingAttributes.unsafeIntersect(unlimitedRel, cancellation)
        mapper = mapper.unsafeUnite(diffRel, cancellation)
      } else {
        // This list is always stored here, since this branch runs only with the source manager,
        // which is chosen only when the source has at least as many attributes.
        for (missingAttribute in dependentTableMissingAttributes[type.index][sourceTable]!!) {
          mapper = mapper.addTuple(intArrayOf(sourceUnlimitedFlag, missingAttribute))
          cancellation.checkCancelled()
        }
        // Unlimited maps to unlimited; with bit lengths 3 and 4, that maps (1 shl 3) - 1 = 7 to
        // 15.
        mapper = mapper.addTuple(intArrayOf(sourceUnlimitedFlag, unlimitedFlag))
      }
      dependentTableRelations[typeId][sourceTable] = mapper
    }
  }

  fun getAttributesMap(dependentTable: SymbolTable, domainType: DomainType): IRelation? {
    return dependentTableRelations[domainType.index][dependentTable]
  }

  fun cleanup() {
    // The dependency graph and dependent types are kept, and buildMapRelation needs the maps
    // rebuilt before it runs again.
    dependentTableAttributesMap.forEach { it.clear() }
    dependentTableMissingAttributes.forEach { it.clear() }
    dependentTableRelations.forEach { it.clear() }
  }
}
