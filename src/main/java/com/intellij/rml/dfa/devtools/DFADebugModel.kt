/*
 * Builds a debug model of a dataflow analysis run and forwards what it collects to listeners,
 * which hear of the model's creation as soon as it is constructed. updateFunctionInfo reads a
 * function's relation tuples from a provider and groups them by producer and subgroup through
 * groupRelations. It returns a deferred action, and only running that action records the tuples,
 * adds the timing entry and notifies listeners. Recorded tuples accumulate in functionRelations,
 * which getAllFunctions and getFunctionInfo read.
 */
package com.intellij.rml.dfa.devtools

import com.intellij.rml.dfa.RMLInstancesProvider
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.DFARelationInfo
import com.intellij.rml.dfa.repositories.HypoteticRelationsRepository
import com.intellij.rml.dfa.scripts.Script
import com.intellij.rml.dfa.scripts.rml.profiler.tree.IProfileNode
import com.intellij.rml.dfa.summaries.SummaryInfo
import com.intellij.rml.dfa.utils.graph.Graph

class DFADebugModel(
  val callGraph: Graph<Attribute>?,
  scripts: List<Script>,
  private val listeners: List<DFADebugModelListener>,
) {
  /**
   * Per-function tuples merged over every applied update, with a later relation of the same name
   * replacing the earlier one.
   */
  internal val functionRelations = mutableMapOf<Attribute, Map<String, DFARelationInfo>>()
  val runningInfos = mutableListOf<RunningInfo>()

  var profilerTree: IProfileNode? = null
    private set

  init {
    notifyListeners { modelCreated(scripts) }
  }

  class RunningInfo(
    val function: Attribute,
    val start: Long,
    val end: Long,
    val opCnt: Long,
    val thread: String,
  ) {
    /**
     * Takes the end time and thread name at construction, so this should be built on the worker
     * thread right after the run.
     */
    constructor(function: Attribute, start: Long, opCnt: Long) : this(function, start, System.currentTimeMillis(), opCnt, Thread.currentThread().name)
  }

  /**
   * Buckets relations by producer, taking the category from each bucket's first relation only. For
   * example, a (producer P), b (producer P, subgroup S) and c (no producer) give ([P: {a} with
   * nested S: {b}], {c}); the null-producer bucket comes back as the plain map.
   */
  private fun groupRelations(curRelations: Map<String, DFARelationInfo>, hypotheticRepository: HypoteticRelationsRepository): Pair<List<RelationWithOrigin>, Map<String, DFARelationInfo>> {
    val grouped = curRelations.toList().groupBy { (name, _) -> hypotheticRepository.getRelationProducerName(name) }.map { (producer, relations) ->
      val category = if (hypotheticRepository.isBasicRelation(relations[0].first)) RelationCategory.Visitor else RelationCategory.Script
      val (withSubgroups, withoutSubgroups) = relations.partition { (name, _) -> hypotheticRepository.getRelationSubgroup(name) != null }
      val subgroups = withSubgroups.groupBy { (name, _) -> hypotheticRepository.getRelationSubgroup(name) }
        .map { (subgroup, relations) -> RelationWithOrigin(subgroup, category, listOf(), relations.toMap()) }
      RelationWithOrigin(producer, category, subgroups, withoutSubgroups.toMap())
    }
    val withoutGroup = grouped.firstOrNull { it.producer == null }?.relations ?: mapOf()
    val withGroup = grouped.filter { it.producer != null }
    return withGroup to withoutGroup
  }

  fun updateProfilerTree(root: IProfileNode?) {
    profilerTree = root
  }

  /**
   * When a parent output provider exists it is used as the root, and the provider's own tuples and
   * merged parent inputs are gathered too. With inlineSummaries, root outputs without a group are
   * left out of the rows but still recorded.
   */
  fun updateFunctionInfo(function: Attribute, provider: RMLInstancesProvider, hypotheticRepository: HypoteticRelationsRepository, summaryInfo: SummaryInfo?, inlineSummaries: Boolean, runningInfo: RunningInfo? = null): () -> Unit {
    val relations = mutableMapOf<String, DFARelationInfo>()
    val parentOutputProvider = provider.parentOutputProvider
    val rootProvider = parentOutputProvider ?: provider
    val relationsWithOrigin = mutableListOf<RelationWithOrigin>()
    if (parentOutputProvider != null) {
      val cur = provider.getAllTuples(function, maxNumOfTuples)
      relations.putAll(cur)
      relationsWithOrigin.addAll(groupRelations(cur, hypotheticRepository).first)
      // Merge the tuples of all parent input providers by relation name
      val parentInputs =
        provider.parentInputProviders.asSequence().flatMap { parent ->
          parent.getAllTuples(function, maxNumOfTuples).values
        }.groupBy { it.relationName }.mapValues { (_, infos) -> infos.reduce { acc, info -> acc + info } }
      val (withGroup, withoutGroup) = groupRelations(parentInputs, hypotheticRepository)
      // Parent inputs only appear in the rows and are never put into relations.
      if (!inlineSummaries) relationsWithOrigin.add(RelationWithOrigin(parentInputProviderName, RelationCategory.Global, withGroup, withoutGroup))
    }

    val curOutputTuples = rootProvider.getAllTuples(function, maxNumOfTuples)
    relations.putAll(curOutputTuples)
    val (curOutWithGroups, curOutputWithoutGroups) = groupRelations(curOutputTuples, hypotheticRepository)
    if (inlineSummaries) {
      relationsWithOrigin.addAll(curOutWithGroups)
    }
    else {
      relationsWithOrigin.add(RelationWithOrigin(parentOutputProviderName, RelationCategory.Global, curOutWithGroups, curOutputWithoutGroups))
    }

    // Nothing in the model changes until the caller invokes this lambda.
    return {
      if (runningInfo != null) {
        runningInfos.add(runningInfo)
      }
      functionRelations[function] = functionRelations[function].orEmpty() + relations
      notifyListeners { rowAdded(function, relationsWithOrigin, summaryInfo) }
    }
  }

  fun addOutputTuples(function: Attribute, provider: RMLInstancesProvider) {
    listeners.forEach { it.outputTuples(function, provider) }
  }

  fun getAllFunctions(): Set<Attribute> {
    return functionRelations.keys
  }

  fun getFunctionInfo(id: Attribute): Map<String, DFARelationInfo> {
    // Throws if no update for this function has been applied yet.
    return functionRelations[id]!!
  }

  internal fun notifyListeners(f: DFADebugModelListener.() -> Unit) {
    listeners.forEach(f)
  }

  fun finish() {
    notifyListeners { finish() }
  }

  companion object {
    const val parentInputProviderName = "Summary inputs"
    const val parentOutputProviderName = "Summary outputs"

    /**
     * Upper bound on tuples fetched by each getAllTuples call.
     */
    private const val maxNumOfTuples = 1_000
  }
}
