/*
 * Defines two tiny RML analyses and a recording AnalysisRunner, then checks what a dev-mode run
 * reports. For one function, it checks relation rows grouped by producer, the debug model's
 * per-function info and profiler tree, and the finish callback. For SummaryEvaluator, it checks
 * the order in which functions run, the summary text and the drawn call graph. The description,
 * runOnF and tuple helpers wrap DFAEvaluator setup and tuple creation.
 */
package com.intellij.rml.dfa.devtools

import com.intellij.rml.dfa.AnalysisRunner
import com.intellij.rml.dfa.DFAEvaluator
import com.intellij.rml.dfa.DummyAnalysisRunner
import com.intellij.rml.dfa.PathSensitiveMode
import com.intellij.rml.dfa.RMLInstancesProvider
import com.intellij.rml.dfa.RMLOptions
import com.intellij.rml.dfa.SinglePassAnalysisDescription
import com.intellij.rml.dfa.api.rml.input.DomainInfo
import com.intellij.rml.dfa.api.rml.input.InputRelations
import com.intellij.rml.dfa.api.rml.input.InputRelationsExtra
import com.intellij.rml.dfa.api.rml.input.M
import com.intellij.rml.dfa.api.rml.input.S
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.scripts.Script
import com.intellij.rml.dfa.scripts.rml.RMLScriptDSL
import com.intellij.rml.dfa.scripts.rml.RuntimeVariablesManager
import com.intellij.rml.dfa.scripts.rml.dsl.Declarations
import com.intellij.rml.dfa.scripts.rml.dsl.DfaAnalysisSpecification
import com.intellij.rml.dfa.scripts.rml.dsl.Program
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.scripts.rml.profiler.GlobalProfileManagerImpl
import com.intellij.rml.dfa.summaries.SummaryEvaluator
import com.intellij.rml.dfa.summaries.SummaryInfo
import com.intellij.rml.dfa.ui.DummyThreadCallback
import com.intellij.rml.dfa.ui.UIInstancesProvider
import com.intellij.rml.dfa.utils.graph.buildGraph
import com.intellij.util.containers.MultiMap
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/**
 * Unary relations over statements, written by DebugReachability.
 */
internal val debugReached = RmlRelation1<S>("DebugReached")
internal val debugLast = RmlRelation1<S>("DebugLast")

/**
 * Statements reachable from the start along unconditional jumps, and those of them past 1 that jump nowhere.
 */
internal class DebugReachability : DfaAnalysisSpecification() {
  override val input by Declarations {
    +InputRelations.startStmt
    +InputRelations.unconditionalJump
  }
  override val output by Declarations {
    +debugReached
    +debugLast
  }
  override val temp by Declarations { }
  override val program by Program {
    // Fixpoint: start statements, plus each statement that an already reached statement jumps to
    // unconditionally.
    incrementalize(debugReached) { s ->
      exist<M> { m -> InputRelations.startStmt(m, s) } + exist<S> { p -> debugReached(p) * InputRelations.unconditionalJump(p, s) }
    }
    // A reached statement with no outgoing unconditional jump that is also greater than 1.
    debugLast assign { s -> debugReached(s) * !exist<S> { t -> InputRelations.unconditionalJump(s, t) } * s.greater(const("1")) }
  }
}

/**
 * Each function's first statement, as its summary.
 */
internal class DebugEntries : DfaAnalysisSpecification() {
  /**
   * Declared as a summary rather than an output, so its rows show up in the function's
   * SummaryInfo.
   */
  private val debugEntry = RmlRelation1<S>("DebugEntry")
  override val input by Declarations { +InputRelations.startStmt }
  override val output by Declarations { }
  override val summary by Declarations { +debugEntry }
  override val temp by Declarations { }
  override val program by Program {
    debugEntry assign { s -> exist<M> { m -> InputRelations.startStmt(m, s) } }
  }
}

/**
 * A single-pass description over the extra input relations, with the given analyses and outputs;
 * outputs default to none.
 */
internal fun description(analyses: List<DfaAnalysisSpecification>, outputs: List<RmlRelation> = emptyList()) =
  SinglePassAnalysisDescription(DomainInfo.domainTypesDescriptor, InputRelationsExtra.relations, outputs, analyses, emptyList())

/**
 * The rows of each output relation after the analyses ran on the tuples of a function f.
 */
internal fun runOnF(analyses: List<DfaAnalysisSpecification>, outputs: List<RmlRelation>, tuples: List<DFATuple>,
                    options: RMLOptions = RMLOptions()): Map<String, List<List<String>>> {
  // Uses DummyAnalysisRunner, so this helper does not go through the dev-mode listeners that
  // DevModeRecorder records.
  val evaluator = DFAEvaluator(description(analyses, outputs), DummyAnalysisRunner())
  val provider = evaluator.analyzeFunction(Attribute("f"), tuples, options)
  // Each output's rows are read as lists of attribute keys, before finish is called.
  val result = outputs.associate { r -> r.name to provider.getTuples(r.name, -1).map { t -> t.attributes.map { it.key } } }
  evaluator.finish()
  return result
}

internal fun tuple(relation: String, vararg attributes: String) = DFATuple(relation, attributes.map { Attribute(it) })

/**
 * A dev-mode runner whose one listener keeps what the IDE's panels keep: the rows of each function, the
 * providers of its run and each script's runtime variables managers.
 */
internal class DevModeRecorder : AnalysisRunner, DFADebugModelListener {
  override val uiInstancesProvider = UIInstancesProvider()
  override val callback = DummyThreadCallback()
  override val devMode = true
  override val logEnabled = false
  // The recorder is its own and only listener, so every debug-model callback lands in the fields
  // below.
  override val debugModelListeners get() = listOf(this)

  // Set by storeDebugModel; stays null if the evaluator never stores a model.
  var model: DFADebugModel? = null
  var finished = false
  // Replaced on each rowAdded call, so only the function's last list is kept.
  val rows = mutableMapOf<Attribute, List<RelationWithOrigin>>()
  val summaries = mutableMapOf<Attribute, SummaryInfo?>()
  // MultiMap, so every provider reported for a function is kept, not just the last.
  val providers = MultiMap<Attribute, RMLInstancesProvider>()
  val managers = MultiMap<Script, RuntimeVariablesManager>()

  override fun createProfileManager() = GlobalProfileManagerImpl()
  override fun setScriptsOrder(scripts: List<Script>) {}
  override fun storeDebugModel(debugModel: DFADebugModel) {
    model = debugModel
  }
  // runBlocking runs the suspend block to completion on the calling thread.
  override fun <T> executeBlocking(block: suspend CoroutineScope.() -> T): T = runBlocking(block = block)

  override fun modelCreated(scripts: List<Script>) {
    // Only RMLScriptDSL scripts get a listener, which records each runtime variables manager when
    // the script finishes.
    for (script in scripts.filterIsInstance<RMLScriptDSL>()) {
      script.listeners.add(object : RMLScriptDSL.Listener {
        override fun finished(manager: RuntimeVariablesManager) = managers.putValue(script, manager)
      })
    }
  }

  override fun rowAdded(function: Attribute, list: List<RelationWithOrigin>, summaryInfo: SummaryInfo?) {
    rows[function] = list
    summaries[function] = summaryInfo
  }

  override fun outputTuples(function: Attribute, provider: RMLInstancesProvider) = providers.putValue(function, provider)

  override fun finish() {
    finished = true
  }

  /**
   * Runs the analyses on one function f in dev mode.
   */
  fun run(analyses: List<DfaAnalysisSpecification>, tuples: List<DFATuple>): DevModeRecorder {
    // finish comes after analyzeFunction so that the listener's finish callback fires before run
    // returns.
    DFAEvaluator(description(analyses), this).apply {
      analyzeFunction(Attribute("f"), tuples)
      finish()
    }
    return this
  }
}

class DFADebugModelTest {
  @Test
  fun `a dev-mode run lists the function's relations under their producer`() {
    // Statement 0 starts f, 0 jumps to 1, and 2 also jumps to 1.
    val cfg = listOf(tuple("StartStmt", "f", "0"), tuple("UnconditionalJump", "0", "1"), tuple("UnconditionalJump", "2", "1"))
    val recorder = DevModeRecorder().run(listOf(DebugReachability()), cfg)

    val groups = recorder.rows.getValue(Attribute("f")).associateBy { it.producer }
    val script = groups.getValue("DebugReachability")
    assertEquals(RelationCategory.Script, script.category)
    assertEquals(setOf("DebugReached", "DebugLast"), script.relations.keys)
    // Reached is {0, 1}: 2 jumps into 1 but nothing jumps to 2 and it is not a start, so 2 tuples.
    assertEquals(2L, script.relations.getValue("DebugReached").numOfTuples)
    // The input relations appear under exactly one producer of the Visitor category.
    val visitor = groups.values.single { it.category == RelationCategory.Visitor }
    assertTrue(visitor.relations.keys.containsAll(listOf("StartStmt", "UnconditionalJump")), visitor.relations.keys.toString())

    val model = assertNotNull(recorder.model)
    assertEquals(setOf(Attribute("f")), model.getAllFunctions())
    // The function info counts both input jumps, including the one from the unreached statement 2.
    assertEquals(2L, model.getFunctionInfo(Attribute("f")).getValue("UnconditionalJump").numOfTuples)
    assertNotNull(model.profilerTree)
    assertTrue(recorder.finished)
  }

  @Test
  fun `the summary evaluator's model holds the call graph, drawn with the call, each function's running time and its summary`() {
    val main = Attribute("main")
    val helper = Attribute("helper")
    // Each function body holds only its start statement, numbered 0 in both.
    val bodies = MultiMap<Attribute, DFATuple>().apply {
      putValue(main, tuple("StartStmt", "main", "0"))
      putValue(helper, tuple("StartStmt", "helper", "0"))
    }
    val recorder = DevModeRecorder()
    // Call graph with one edge, main to helper, and all bodies run path-insensitively.
    SummaryEvaluator(recorder, description(listOf(DebugReachability(), DebugEntries())), buildGraph { addEdge(main, helper) }, emptyList(),
                     mapOf(PathSensitiveMode.PathInsensitive to bodies), emptyList(), emptyList(), emptyList(), RMLOptions()).evaluate()

    val model = assertNotNull(recorder.model)
    // The callee, helper, runs before its caller, main.
    assertEquals(listOf(helper, main), model.runningInfos.map { it.function })
    assertEquals(setOf(main, helper), recorder.rows.keys)
    val summary = assertNotNull(recorder.summaries[main])
    // The summary relation rendered as code: main starts at statement 0.
    assertEquals("DebugEntry(0)", summary.code)
    assertEquals(listOf("DebugEntry" to "1"), summary.functionInfo.single().values)
    // Draws the call graph kept in the model. The one call shows up as one edge element.
    val svg = DFACallGraphGenerator(false, assertNotNull(model.callGraph)).apply { addCalls() }.generateFile().decodeToString()
    assertEquals(1, Regex("class=\"edge\"").findAll(svg).count())
    assertTrue(svg.contains(">main</text>") && svg.contains(">helper</text>"), svg)
  }
}
