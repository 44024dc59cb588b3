package com.intellij.rml.dfa

import com.intellij.rml.dfa.api.rml.input.DomainTypesDescriptor
import com.intellij.rml.dfa.domains.DomainTypeManager
import com.intellij.rml.dfa.scripts.Script
import com.intellij.rml.dfa.scripts.rml.RMLScriptDSLCompiler
import com.intellij.rml.dfa.scripts.rml.dsl.DfaAnalysisExtension
import com.intellij.rml.dfa.scripts.rml.dsl.DfaAnalysisSpecification
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation
import com.intellij.rml.dfa.scripts.rml.profiler.GlobalProfileManager
import com.intellij.rml.dfa.ui.ThreadCallback
import com.intellij.rml.dfa.ui.UIInstancesProvider
import kotlin.reflect.KClass

/**
 * What an analysis is made of: its domain types, the base relations filled from input tuples, the
 * output relations, and per mode (T, e.g. an AnalysisPass) the DSL analyses compiled into scripts.
 */
open class RMLAnalysisDescription<T>(
  val typesDescriptor: DomainTypesDescriptor,
  val baseRelations: Map<BaseRelationKind, List<RmlRelation>>,
  val outputRelations: List<RmlRelation>,
  val attributeDependencyInfo: AttributeDependencyInfo,
  val traceReconstructionInfo: TraceReconstructionInfo,
  val passes: Map<T, List<DfaAnalysisSpecification>>,
  val propagators: List<DfaAnalysisExtension>,
) {
  val typeManager = with(typesDescriptor) {
    DomainTypeManager(domainTypeNames, integerDomainTypes, contextType, fixedBitLength, domainsWithLocalLookup,
                      domainsWithLocalAndGlobalLookup)
  }

  val globalBaseRelations: List<RmlRelation> get() = baseRelations[BaseRelationKind.Global].orEmpty()
  val localBaseRelations: List<RmlRelation> get() = baseRelations[BaseRelationKind.Local].orEmpty()

  /**
   * The extensions grouped by the analysis each one extends.
   */
  val extensions: Map<KClass<out DfaAnalysisSpecification>, List<DfaAnalysisExtension>> = propagators.groupBy { it.baseAnalysis }

  // One compiler for all scripts, so AST node ids stay unique across them.
  private val compiler = RMLScriptDSLCompiler(typeManager)
  private var factory: RMLInstancesFactory<T>? = null

  fun loadScripts(mode: T, callback: ThreadCallback): List<Script> =
    passes[mode].orEmpty().map {
      it.extensions = extensions[it::class].orEmpty()
      compiler.compile(it.name, it.buildRmlProgram(), callback)
    }

  /**
   * The factory is made and initialised (scripts compiled and ordered) on the first call, for the
   * first mode; each call then gives a new provider for one run.
   */
  fun createProvider(uiInstancesProvider: UIInstancesProvider, callback: ThreadCallback,
                     profileManager: GlobalProfileManager): RMLInstancesProvider {
    val factory = factory ?: createFactory(null, passes.keys.first(), false, uiInstancesProvider, callback).also { factory = it }
    return factory.createProvider(profileManager)
  }

  /**
   * A factory of its own for one mode's scripts (a null mode loads none), whose relation
   * repository is chained to the parent's; the summary evaluator makes one per pass.
   */
  fun createFactory(parent: RMLInstancesFactory<T>?, mode: T?, isGlobal: Boolean, uiInstancesProvider: UIInstancesProvider,
                    callback: ThreadCallback): RMLInstancesFactory<T> =
    RMLInstancesFactory(parent, this, uiInstancesProvider).apply { init(isGlobal, mode, callback) }
}

enum class BaseRelationKind { Global, Local }

enum class AnalysisPass { Pass1, Pass2 }

/**
 * Relations whose first column depends on the others (used by symbol tables that follow
 * attribute dependencies).
 */
class AttributeDependencyInfo(val dependencyRelations: List<RmlRelation> = emptyList())

class TraceReconstructionInfo
