package com.intellij.rml.dfa.scripts.rml

import com.intellij.rml.dfa.domains.DomainType
import com.intellij.rml.dfa.domains.DomainTypeManager
import com.intellij.rml.dfa.relations.RelationModification
import com.intellij.rml.dfa.relations.RelationSignature
import com.intellij.rml.dfa.summaries.RmlParseException

/**
 * The static table of one script: its relations by kind, its options and control variables, the
 * subgroups of its relations. The translator fills it; the engine reads it for every run.
 */
class VariablesManager(val typeManager: DomainTypeManager) {
  private class Declaration(val types: Array<DomainType>, val modifications: List<RelationModification>)

  private val input = LinkedHashMap<String, Declaration>()
  private val output = LinkedHashMap<String, Declaration>()
  private val summary = LinkedHashMap<String, Declaration>()
  private val temp = LinkedHashMap<String, Declaration>()
  private val options = LinkedHashMap<String, Any>()
  private val controlVariables = LinkedHashSet<String>()
  private val subgroups = HashMap<String, String>()
  private val used = HashSet<String>()

  /**
   * Inputs are signed with the types they have before their modifications, as their producers
   * store them.
   */
  val inputRelations: Array<RelationSignature>
    get() = input.map { (name, decl) -> RelationSignature(name, typesBeforeModifications(decl)) }.toTypedArray()
  val outputRelations: Array<RelationSignature>
    get() = signatures(output)
  val summaryRelations: Array<RelationSignature>
    get() = signatures(summary)
  val tempRelations: Array<RelationSignature>
    get() = signatures(temp)

  /**
   * Options and control variables.
   */
  val variables: Collection<String>
    get() = options.keys + controlVariables

  fun isOption(name: String): Boolean = name in options

  /**
   * A Boolean or an Int.
   */
  fun getDefaultOptionValue(name: String): Any = options.getValue(name)

  fun getInputRelationModifications(name: String): List<RelationModification> = input[name]?.modifications.orEmpty()

  fun hasRelation(name: String): Boolean = findDeclaration(name) != null

  /**
   * The declared types of the relation, as the program sees it (after input modifications).
   */
  fun getRelation(name: String): Array<DomainType> =
    findDeclaration(name)?.types ?: throw RmlParseException("Unknown relation $name")

  fun getRelationSubgroup(name: String): String? = subgroups[name]

  /**
   * Drops the declared relations that the program never mentions, so they are neither required
   * nor produced.
   */
  fun removeUnusedRelations() {
    for (map in listOf(input, output, summary, temp)) {
      map.keys.retainAll(used)
    }
  }

  fun addInputRelation(name: String, domainTypeNames: List<String>, modifications: List<RelationModification> = emptyList()) =
    add(input, name, domainTypeNames, modifications)

  fun addOutputRelation(name: String, domainTypeNames: List<String>) = add(output, name, domainTypeNames, emptyList())

  fun addSummaryRelation(name: String, domainTypeNames: List<String>) = add(summary, name, domainTypeNames, emptyList())

  fun addTempRelation(name: String, domainTypeNames: List<String>) = add(temp, name, domainTypeNames, emptyList())

  /**
   * defaultValue is a Boolean or an Int; the run's RMLOptions value under the same name wins.
   */
  fun addOption(name: String, defaultValue: Any) {
    options[name] = defaultValue
  }

  /**
   * A control variable that is not an option; it starts at 0.
   */
  fun addVariable(name: String) {
    if (name !in options) controlVariables.add(name)
  }

  fun setRelationSubgroup(relationName: String, subgroup: String) {
    subgroups[relationName] = subgroup
  }

  /**
   * Records that the program reads or writes the relation.
   */
  fun markUsed(relationName: String) {
    used.add(relationName)
  }

  private fun add(map: MutableMap<String, Declaration>, name: String, domainTypeNames: List<String>,
                  modifications: List<RelationModification>) {
    val types = domainTypeNames.map {
      if (!typeManager.containDomainType(it)) throw RmlParseException("Unknown domain type $it of relation $name")
      typeManager.getDomainType(it)
    }.toTypedArray()
    val old = map[name]
    if (old != null && !old.types.contentEquals(types)) {
      throw RmlParseException("Relation $name is declared with domains ${domainTypeNames.joinToString()} and ${old.types.joinToString { it.name }}")
    }
    map[name] = Declaration(types, modifications)
  }

  private fun findDeclaration(name: String): Declaration? = input[name] ?: output[name] ?: summary[name] ?: temp[name]

  private fun signatures(map: Map<String, Declaration>): Array<RelationSignature> =
    map.map { (name, decl) -> RelationSignature(name, decl.types) }.toTypedArray()

  /**
   * Undoes the added domains, last first. A removed domain cannot be restored, as its type is not
   * known.
   */
  private fun typesBeforeModifications(decl: Declaration): Array<DomainType> {
    val types = decl.types.toMutableList()
    for (modification in decl.modifications.reversed()) {
      if (modification is RelationModification.AddDomain) types.removeAt(modification.position)
    }
    return types.toTypedArray()
  }
}
