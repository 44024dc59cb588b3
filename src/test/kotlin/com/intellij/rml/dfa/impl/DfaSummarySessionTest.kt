/*
 * Tests the summary-based interprocedural session by running the Seen specification over small IR
 * projects. Each test builds a fresh session from the shared description. The project is either
 * passed straight to runDfaForProject or first turned into facts by runOnFacts, and the two
 * results are compared. The tests cover the summary passed from callee to caller, a cycle of calls
 * that must settle, the Throw check for not-initialized usages, and the measurement figures,
 * including the TIME_LIMIT status when the time limit is exceeded.
 */
package com.intellij.rml.dfa.impl

import com.intellij.rml.dfa.AnalysisRunner
import com.intellij.rml.dfa.DfaAnalysisKind
import com.intellij.rml.dfa.DfaSummarySession
import com.intellij.rml.dfa.DummyAnalysisRunner
import com.intellij.rml.dfa.PathSensitiveMode
import com.intellij.rml.dfa.RMLOptions
import com.intellij.rml.dfa.SinglePassAnalysisDescription
import com.intellij.rml.dfa.analyzes.notInitializedVarUsage
import com.intellij.rml.dfa.api.ir.DfaInvalidIrException
import com.intellij.rml.dfa.api.ir.IrEnvironment
import com.intellij.rml.dfa.api.ir.IrLocation
import com.intellij.rml.dfa.api.ir.IrProjectFactory
import com.intellij.rml.dfa.api.ir.ast.IrFunctionDecl
import com.intellij.rml.dfa.api.ir.ast.IrFunctionID
import com.intellij.rml.dfa.api.ir.ast.IrLocationID
import com.intellij.rml.dfa.api.ir.ast.IrStaticCallStmt
import com.intellij.rml.dfa.api.ir.ast.VarID
import com.intellij.rml.dfa.api.ir.cfg.buildCfg
import com.intellij.rml.dfa.api.rml.AnalysisOptions
import com.intellij.rml.dfa.api.rml.input.DomainInfo
import com.intellij.rml.dfa.api.rml.input.InputRelations
import com.intellij.rml.dfa.api.rml.input.InputRelationsExtra
import com.intellij.rml.dfa.api.rml.input.M
import com.intellij.rml.dfa.api.rml.input.N
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.impl.translator.IrToRmlTranslator
import com.intellij.rml.dfa.impl.translator.translateInputToRml
import com.intellij.rml.dfa.scripts.rml.dsl.Declarations
import com.intellij.rml.dfa.scripts.rml.dsl.DfaAnalysisSpecification
import com.intellij.rml.dfa.scripts.rml.dsl.Program
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.scripts.rml.profiler.DummyProfileManager
import com.intellij.rml.dfa.summaries.DfaSingleMeasurementResult
import com.intellij.rml.dfa.summaries.DfaSummaryBddOpCountMeasurement
import com.intellij.rml.dfa.summaries.DfaSummaryDomainSizeMeasurement
import com.intellij.rml.dfa.summaries.DfaSummaryEvaluationStatusMeasurement
import com.intellij.rml.dfa.summaries.DfaSummaryInputRelationSizeMeasurement
import com.intellij.rml.dfa.summaries.DfaSummaryMemoryMeasurement
import com.intellij.rml.dfa.summaries.DfaSummaryTimeMeasurement
import com.intellij.rml.dfa.summaries.SummaryEvaluationStatus
import com.intellij.rml.dfa.ui.DummyThreadCallback
import com.intellij.rml.dfa.ui.ThreadCallbackWithTimeoutWrapper
import com.intellij.rml.dfa.utils.graph.map
import com.intellij.rml.dfa.utils.measurements.DfaMeasurementRunner
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * The summary relation: per function, a unary relation over M of the functions it has seen.
 */
private val seen = RmlRelation1<M>("TestSeen")
private val fromCallees = RmlRelation2<M, M>("TestFromCallees")

/**
 * Each function's summary holds the functions it has seen: its own and, through the summaries of
 * its callees, theirs. The output relates a function to what its callees' summaries held before it
 * added its own; every call argument counts as a variable used before it is initialized.
 */
private class Seen : DfaAnalysisSpecification() {
  // These three input relations are the only ones the program below reads.
  override val input by Declarations {
    +InputRelations.startStmt
    +InputRelations.callExpression
    +InputRelations.callArgument
  }
  override val output by Declarations {
    +fromCallees
    +notInitializedVarUsage
  }
  override val summary by Declarations { +seen }
  override val temp by Declarations { }
  override val program by Program {
    // This runs before seen is extended on the next line, so seen(g) here holds only what the
    // callees' summaries brought in. For main calling callee, it yields the single pair (main,
    // callee).
    fromCallees assign { f, g -> InputRelations.startStmt(f, some) * seen(g) }
    // seen holds its own previous contents plus the function itself. This is what ends up in the
    // summary that callers read.
    seen assign { f -> seen(f) + InputRelations.startStmt(f, some) }
    // The columns of callExpression are statement, callee and call site, so o is the call site.
    // The argument index n is projected away, so each argument variable v at a call counts.
    notInitializedVarUsage assign { s, o, v -> InputRelations.callExpression(s, some, o) * exist<N> { n -> InputRelations.callArgument(s, n, v) } }
  }
}

class DfaSummarySessionTest {
  /**
   * Each offset gives a distinct one-character location in Main.kt, so assertions can tell
   * declarations and call sites apart.
   */
  private fun loc(offset: Int) = IrLocation("Main.kt", offset, offset + 1, 1, offset + 1)

  private val main = IrFunctionID(Attribute("main"))
  private val callee = IrFunctionID(Attribute("callee"))
  private val x = VarID(Attribute("x"))
  /**
   * The call site of main's only call. Its location is what the Throw test expects in the error,
   * and what the first test maps it to.
   */
  private val call = IrLocationID(Attribute("call callee"), loc(2))

  // callee() {}; main() { callee(x) }
  private val project = IrProjectFactory.getInstance().getProject(listOf(
    IrFunctionDecl(main, loc(0), emptyList(), buildCfg { addInstruction(IrStaticCallStmt(callee, listOf(x), call)) }),
    IrFunctionDecl(callee, loc(1), emptyList(), buildCfg {}),
  ))

  /**
   * One pass with the single Seen specification. Its outputs are fromCallees and
   * notInitializedVarUsage.
   */
  private val description = SinglePassAnalysisDescription(DomainInfo.domainTypesDescriptor, InputRelationsExtra.relations,
                                                          listOf(fromCallees, notInitializedVarUsage), listOf(Seen()), emptyList())

  /**
   * Every test gets a new session, so state from one run never reaches another.
   */
  private fun session(options: RMLOptions = RMLOptions(), runner: AnalysisRunner = DummyAnalysisRunner()) =
    DfaSummarySession.create(description, options, runner)

  /**
   * The facts the session makes of the project, in the RML-facts form.
   */
  private fun runOnFacts(session: DfaSummarySession, options: RMLOptions = RMLOptions()) = with(project) {
    // The cast holds because every declaration of this project is a function.
    val translations = declarations.associateBy({ it.name as IrFunctionID }) {
      translateInputToRml(it, this, DummyProfileManager(), options) {}
    }
    // Only the PathSensitive variant of each function's local tuples is given. The global tuples
    // of all functions are flattened into one list, and the environments are merged to supply the
    // locations.
    session.runDfaForProject(
      translations.mapValues { (_, translation) -> mapOf(PathSensitiveMode.PathSensitive to translation.localTuples) },
      translations.values.flatMap { it.globalTuples },
      IrToRmlTranslator(this, options).getPredefinedTuples(DfaAnalysisKind.Interprocedural),
      callGraph.map { it.attr },
      IrEnvironment().apply { translations.values.forEach { this += it.environment } }.locations,
    )
  }

  @Test
  fun `the caller gets its callee's summary, in IR terms, and the RML-facts form gives the same output`() {
    // The result is nullable. The time-limit test shows that null is returned when a run stops
    // early.
    val result = session().runDfaForProject(project)!!
    // callee calls nothing, so it contributes no pair of its own; only main relates to anything.
    assertEquals(listOf(listOf<Any>(main, callee)), result.getRelation(fromCallees))
    assertEquals(listOf(listOf(Attribute("main"), Attribute("callee"))), result.tuples.filter { it.relation == fromCallees.name }.map { it.attributes })
    assertEquals(main.attr, result.tuples.single { it.relation == fromCallees.name }.function)

    // The same facts, given through the fact-based overload, must produce exactly the same tuples.
    val onFacts = runOnFacts(session())!!
    assertEquals(result.tuples.toSet(), onFacts.tuples.toSet())
    // The fact-form result is given an environment holding the call site's location before the
    // relation is read in IR terms.
    assertEquals(result.getRelation(notInitializedVarUsage), onFacts.withEnvironment(IrEnvironment(mapOf(call.attr to call.location)))
      .getRelation(notInitializedVarUsage))
  }

  @Test
  fun `the functions of a cycle of calls are analysed again until their summaries stop changing`() {
    // Here a and b call each other, so each one's summary comes to hold both. For example, seen(a)
    // takes in b's summary {a, b}, which yields (a, a) and (a, b).
    val a = IrFunctionID(Attribute("a"))
    val b = IrFunctionID(Attribute("b"))
    fun calls(function: IrFunctionID, offset: Int) = buildCfg { addInstruction(IrStaticCallStmt(function, emptyList(), IrLocationID(Attribute("call $function"), loc(offset)))) }
    // main() { a() }; a() { b() }; b() { a() }
    val cycle = IrProjectFactory.getInstance().getProject(listOf(
      IrFunctionDecl(main, loc(0), emptyList(), calls(a, 3)),
      IrFunctionDecl(a, loc(1), emptyList(), calls(b, 4)),
      IrFunctionDecl(b, loc(2), emptyList(), calls(a, 5)),
    ))
    // main sees a's settled summary {a, b}, and a and b each see {a, b}. That makes the six pairs
    // below.
    val result = session().runDfaForProject(cycle)!!
    assertEquals(setOf(listOf<Any>(main, a), listOf(main, b), listOf(a, a), listOf(a, b), listOf(b, a), listOf(b, b)),
                 result.getRelation(fromCallees).toSet())
  }

  @Test
  fun `a not-initialized usage in the result is an invalid IR error at its location under Throw`() {
    val options = RMLOptions()
    // Under Throw, a usage found in the result is raised as an error instead of being returned.
    options[AnalysisOptions.checkNotInitializedVars] = AnalysisOptions.CheckMode.Throw
    var consumed = false
    // The callback would receive the result. It is expected never to run, because the error is
    // raised first.
    val error = assertFailsWith<DfaInvalidIrException> { session(options).runDfaForProject(project) { consumed = true } }
    assertEquals(call.location, error.location)
    // x is the argument passed at the call, which is the variable reported.
    assertTrue("x" in error.message!!, error.message)
    assertTrue(!consumed)
  }

  @Test
  fun `measurements report the figures of a run, and a run past its time limit stops with TIME_LIMIT`() {
    // The default measurements plus the size of the StartStmt input relation.
    val measurement = DfaMeasurementRunner(DfaMeasurementRunner().measurements + DfaSummaryInputRelationSizeMeasurement("StartStmt"))
    session().apply { registerMeasurement(measurement) }.runDfaForProject(project)
    val metrics = measurement.getMetrics()
    assertEquals(DfaSingleMeasurementResult.Status(SummaryEvaluationStatus.SUCCESS), metrics[DfaSummaryEvaluationStatusMeasurement.STATUS])
    // Two: one start statement for each of the two functions.
    assertEquals(2, (metrics.getValue(DfaSummaryInputRelationSizeMeasurement.COUNT) as DfaSingleMeasurementResult.Numeric).value)
    assertTrue((metrics.getValue(DfaSummaryDomainSizeMeasurement.DOMAIN_M_SIZE) as DfaSingleMeasurementResult.Numeric).value.toLong() > 0)
    // Time, BDD operation count and memory vary from run to run, so they are only checked to be
    // non-negative.
    for (key in listOf(DfaSummaryTimeMeasurement.TOTAL_TIME, DfaSummaryBddOpCountMeasurement.BDD_OP_COUNT,
                       DfaSummaryMemoryMeasurement.TOTAL_MEMORY, DfaSummaryMemoryMeasurement.MAX_LOCAL_MEM)) {
      assertTrue((metrics.getValue(key) as DfaSingleMeasurementResult.Numeric).value.toLong() >= 0, key)
    }

    // A runner whose callback has a time limit of zero.
    val timedOut = object : AnalysisRunner by DummyAnalysisRunner() {
      override val callback = ThreadCallbackWithTimeoutWrapper(DummyThreadCallback(), 0)
    }
    // Lets time pass beyond the zero limit before the run starts.
    Thread.sleep(5)
    val status = DfaSummaryEvaluationStatusMeasurement()
    // A run stopped by the limit returns null, and the status measurement records TIME_LIMIT.
    assertNull(runOnFacts(session(runner = timedOut).apply { registerMeasurement(DfaMeasurementRunner(listOf(status))) }))
    assertEquals(DfaSingleMeasurementResult.Status(SummaryEvaluationStatus.TIME_LIMIT), status.getMetrics()[DfaSummaryEvaluationStatusMeasurement.STATUS])
  }
}
