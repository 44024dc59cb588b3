/*
 * Runs the must-points-to analysis with FieldsMustExtension over small hand-built IR projects and
 * checks its output relations. Each test builds functions with buildCfg, puts them into a project
 * after the one record declaration R { f }, runs a DfaSummarySession and reads the tuples back by
 * relation and function as lists of attribute strings. The checks cover a constant stored and
 * loaded through a field, stores made in a callee or in a cycle of calls, not-initialized variable
 * and field usages, and dead conditions. Options switch each check between Skip, Log and Throw,
 * and under Throw the tests expect a DfaInvalidIrException at a given location.
 */
package com.intellij.rml.dfa.analyzes

import com.intellij.rml.dfa.DfaAnalysisIrResult
import com.intellij.rml.dfa.DfaSummarySession
import com.intellij.rml.dfa.DummyAnalysisRunner
import com.intellij.rml.dfa.RMLOptions
import com.intellij.rml.dfa.SinglePassAnalysisDescription
import com.intellij.rml.dfa.analyzes.extensions.FieldsMustExtension
import com.intellij.rml.dfa.analyzes.extensions.deadCondition
import com.intellij.rml.dfa.analyzes.extensions.fieldMayPointsTo
import com.intellij.rml.dfa.analyzes.extensions.fieldMustPointsTo
import com.intellij.rml.dfa.analyzes.input.InputRelationsPredefined
import com.intellij.rml.dfa.api.ir.DfaInvalidIrException
import com.intellij.rml.dfa.api.ir.IrLocation
import com.intellij.rml.dfa.api.ir.IrProjectFactory
import com.intellij.rml.dfa.api.ir.ast.IrAssignmentStmt
import com.intellij.rml.dfa.api.ir.ast.IrComparisonCondition
import com.intellij.rml.dfa.api.ir.ast.IrConstExpr
import com.intellij.rml.dfa.api.ir.ast.IrEqualityKind
import com.intellij.rml.dfa.api.ir.ast.IrFieldDecl
import com.intellij.rml.dfa.api.ir.ast.IrFieldID
import com.intellij.rml.dfa.api.ir.ast.IrFunctionDecl
import com.intellij.rml.dfa.api.ir.ast.IrFunctionID
import com.intellij.rml.dfa.api.ir.ast.IrInstruction
import com.intellij.rml.dfa.api.ir.ast.IrLoadStmt
import com.intellij.rml.dfa.api.ir.ast.IrLocationID
import com.intellij.rml.dfa.api.ir.ast.IrNewRecordStmt
import com.intellij.rml.dfa.api.ir.ast.IrRecordDecl
import com.intellij.rml.dfa.api.ir.ast.IrRecordID
import com.intellij.rml.dfa.api.ir.ast.IrStaticCallStmt
import com.intellij.rml.dfa.api.ir.ast.IrStoreStmt
import com.intellij.rml.dfa.api.ir.ast.IrType
import com.intellij.rml.dfa.api.ir.ast.IrVarRefExpr
import com.intellij.rml.dfa.api.ir.ast.ObjectID
import com.intellij.rml.dfa.api.ir.ast.VarID
import com.intellij.rml.dfa.api.ir.cfg.buildCfg
import com.intellij.rml.dfa.api.rml.AnalysisOptions
import com.intellij.rml.dfa.api.rml.input.DomainInfo
import com.intellij.rml.dfa.api.rml.input.InputRelationsExtra
import com.intellij.rml.dfa.api.rml.input.InputRelationsGlobal
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.Location
import com.intellij.rml.dfa.examples.Conditions
import com.intellij.rml.dfa.examples.compare
import com.intellij.rml.dfa.examples.int
import com.intellij.rml.dfa.examples.v
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class FieldsMustExtensionTest {
  /**
   * Built from the offset alone, so two calls with the same offset give equal locations, which
   * lets assertions compare an exception's location against loc(n).
   */
  private fun loc(offset: Int) = IrLocation("Main.kt", offset, offset + 1, 1, offset + 1)

  /**
   * The attribute names are the strings that facts() returns, for example "R.f" for the field and
   * "new R" for the allocation site below.
   */
  private val record = IrRecordID(Attribute("R"))
  private val f = IrFieldID(Attribute("R.f"))
  private val main = IrFunctionID(Attribute("main"))
  private val init = IrFunctionID(Attribute("init"))
  private val r = VarID(Attribute("r"))
  private val p = VarID(Attribute("p"))
  private val q = VarID(Attribute("q"))
  private val y = VarID(Attribute("y"))
  private val x = VarID(Attribute("x"))
  /**
   * The allocation site of r in main; its name "new R" is the object that the field facts name.
   */
  private val created = IrLocationID(Attribute("new R"), loc(1))
  /**
   * x = r.f at loc(2); the first test places it after and then before the store to turn the field
   * from initialized to not initialized.
   */
  private val load = IrLoadStmt(x, r, record, f, loc(2))

  /**
   * The output relations the analysis description asks for, which the assertions read back.
   */
  private val outputs = listOf(fieldMayPointsTo, fieldMustPointsTo, varMayPointsTo, notInitializedFieldUsage, notInitializedVarUsage, deadCondition)
  /**
   * The three input lists are joined and relations sharing a name are dropped after the first, so
   * each name is passed once.
   */
  private val description = SinglePassAnalysisDescription(
    DomainInfo.domainTypesDescriptor,
    (InputRelationsExtra.relations + InputRelationsGlobal.relations + InputRelationsPredefined.relations).distinctBy { it.name },
    outputs, listOf(MustPointsToAnalysis()), listOf(FieldsMustExtension()))

  /**
   * Stores the integer constant 5 into receiver.f, the value the tests then expect in field and
   * variable facts.
   */
  private fun store(receiver: VarID, offset: Int) = IrStoreStmt(receiver, record, f, IrConstExpr("5", IrType.Integer), loc(offset))

  /**
   * record R { f }; main() { r = new R; <body> } and, when called, init(p, q) { p.f = q }.
   */
  private fun analyse(vararg body: IrInstruction, options: RMLOptions = RMLOptions()): DfaAnalysisIrResult =
    analyse(listOf(
      IrFunctionDecl(main, loc(0), emptyList(), buildCfg {
        // r is allocated before the body, so body instructions can use r as a receiver.
        addInstruction(IrNewRecordStmt(r, record, created))
        body.forEach { addInstruction(it) }
      }),
      IrFunctionDecl(init, loc(5), listOf(p, q), buildCfg { addInstruction(IrStoreStmt(p, record, f, IrVarRefExpr(q, IrType.Integer), loc(6))) }),
    ), options)

  /**
   * Every project starts with the record declaration R with field f; the !! makes a null session
   * result fail the test with an exception.
   */
  private fun analyse(functions: List<IrFunctionDecl>, options: RMLOptions): DfaAnalysisIrResult {
    val project = IrProjectFactory.getInstance().getProject(listOf(IrRecordDecl(record, loc(0), emptyList(), listOf(IrFieldDecl(f, loc(0))), emptyMap())) + functions)
    return DfaSummarySession.create(description, options, DummyAnalysisRunner()).runDfaForProject(project)!!
  }

  /**
   * Keeps the tuples of one relation within one function, main by default, as lists of attribute
   * strings in a set, so neither order nor repeats matter.
   */
  private fun DfaAnalysisIrResult.facts(relation: RmlRelation, function: IrFunctionID = main) =
    tuples.filter { it.relation == relation.name && it.function == function.attr }.map { tuple -> tuple.attributes.map { it.toString() } }.toSet()

  @Test
  fun `a constant stored and loaded in one function is the field's value and the loaded variable, and a load before the store is not initialized`() {
    // The store at offset 3 comes before the load, so on the load main knows R.f holds 5.
    val storedFirst = analyse(store(r, 3), load)
    // The must relation must hold exactly this one fact, while the may relations are only checked
    // to contain theirs.
    assertEquals(setOf(listOf("new R", "R.f", "5")), storedFirst.facts(fieldMustPointsTo))
    assertTrue(listOf("new R", "R.f", "5") in storedFirst.facts(fieldMayPointsTo))
    assertTrue(listOf("x", "5") in storedFirst.facts(varMayPointsTo))
    // No not-initialized field usage, because the store precedes the load.
    assertEquals(emptySet(), storedFirst.facts(notInitializedFieldUsage))

    val options = RMLOptions()
    options[AnalysisOptions.checkNotInitializedFields] = AnalysisOptions.CheckMode.Throw
    // With the field check set to Throw and the load before the store, the run fails at the load's
    // location loc(2), and the message names both the field and the function.
    val error = assertFailsWith<DfaInvalidIrException> { analyse(load, store(r, 3), options = options) }
    assertEquals(loc(2), error.location)
    assertTrue("R.f" in error.message!! && "main" in error.message!!, error.message)
  }

  @Test
  fun `a store in a callee shows in the caller after the call, and an argument never assigned is a not-initialized usage`() {
    // init stores its second parameter into the first one's field, so passing (r, y) puts y's
    // value into r's object.
    val call = IrStaticCallStmt(init, listOf(r, y), IrLocationID(Attribute("call init"), loc(4)))
    // y = 7 before the call and the load x = r.f after it.
    val result = analyse(IrAssignmentStmt(y, IrConstExpr("7", IrType.Integer)), call, load)
    // Inside init the field fact is stated over placeholder objects for its parameters, not over
    // main's "new R" and 7.
    assertEquals(setOf(listOf("<placeholder 0>", "R.f", "<placeholder 1>")), result.facts(fieldMayPointsTo, init))
    assertTrue(listOf("new R", "R.f", "7") in result.facts(fieldMayPointsTo))
    assertTrue(listOf("x", "7") in result.facts(varMayPointsTo))
    assertEquals(emptySet(), result.facts(notInitializedFieldUsage))
    // getRelation returns rows; an empty list means no unassigned variable was used.
    assertEquals(emptyList(), result.getRelation(notInitializedVarUsage))

    val unassigned = analyse(call, load).getRelation(notInitializedVarUsage)
    // Without y = 7, passing y is a not-initialized usage; with each row's first column dropped,
    // the row is the call's location and y.
    assertEquals(listOf(listOf<Any>(call.location, y)), unassigned.map { it.drop(1) })
  }

  @Test
  fun `a field stored in a cycle of calls is initialized where a function of the cycle loads it`() {
    // a and b call each other, so each one's summary depends on the other's.
    val a = IrFunctionID(Attribute("a"))
    val b = IrFunctionID(Attribute("b"))
    val w = VarID(Attribute("w"))
    fun call(function: IrFunctionID, offset: Int, vararg arguments: VarID) =
      IrStaticCallStmt(function, arguments.toList(), IrLocationID(Attribute("call $function at $offset"), loc(offset)))
    // a(p) { p.f = 5; b() }; b() { r = new R; a(r); w = r.f }; main() { q = new R; a(q) }
    val functions = listOf(
      IrFunctionDecl(a, loc(1), listOf(p), buildCfg { addInstruction(store(p, 2)); addInstruction(call(b, 3)) }),
      IrFunctionDecl(b, loc(4), emptyList(), buildCfg {
        addInstruction(IrNewRecordStmt(r, record, created))
        // b passes its fresh r to a, and a stores 5 into p.f before calling b back, so the later
        // load of r.f in b sees a stored field.
        addInstruction(call(a, 5, r))
        addInstruction(IrLoadStmt(w, r, record, f, loc(6)))
      }),
      IrFunctionDecl(main, loc(7), emptyList(), buildCfg {
        addInstruction(IrNewRecordStmt(q, record, IrLocationID(Attribute("new R in main"), loc(8))))
        addInstruction(call(a, 9, q))
      }),
    )
    val options = RMLOptions()
    // Under Throw any not-initialized field usage fails the run, so reaching the asserts already
    // shows the load in b counts as initialized.
    options[AnalysisOptions.checkNotInitializedFields] = AnalysisOptions.CheckMode.Throw
    val result = analyse(functions, options)
    // w gets 5 through the store made inside a.
    assertTrue(listOf("w", "5") in result.facts(varMayPointsTo, b))
    assertEquals(emptySet(), result.facts(notInitializedFieldUsage, b))
  }

  @Test
  fun `a dereference of an unassigned variable and a dead condition are reported where their objects stand under Log and Throw`() {
    val z = VarID(Attribute("z"))
    // Gives an object whose attribute carries a Location with the same numbers as loc(offset), so
    // a reported location can be compared with loc.
    fun located(name: String, offset: Int) = ObjectID(Attribute(name, Location("Main.kt", offset, offset + 1, 1, offset + 1, null), name))
    // deref dereferences z, which no statement assigns.
    fun deref(objectID: ObjectID) = IrFunctionDecl(IrFunctionID(Attribute("deref")), loc(10), emptyList(), buildCfg { addVarDereferenceStmt(z, objectID, true) })
    // The inner condition j == 0 has its own located object at offset 12; it sits under k == 1,
    // which cannot hold after k = 2.
    val inner = IrComparisonCondition(IrVarRefExpr(v("j"), IrType.Integer), int(0), IrEqualityKind.EQ, located("j == 0", 12))
    // deref() { *z }; dead() { k = 2; j = 0; if (k == 1) { if (j == 0) h = 1 } }
    val dead = IrFunctionDecl(IrFunctionID(Attribute("dead")), loc(13), emptyList(), buildCfg {
      addAssignmentStmt(v("k"), int(2))
      addAssignmentStmt(v("j"), int(0))
      // The outer comparison k == 1; only its true branch holds the inner if.
      simplifyBoolExpr(compare("k", IrEqualityKind.EQ, 1), Conditions) { branch, isTrue ->
        if (isTrue) branch.simplifyBoolExpr(inner, Conditions) { innerBranch, innerTrue -> if (innerTrue) innerBranch.addAssignmentStmt(v("h"), int(1)) }
      }
    })
    val functions = listOf(deref(located("*z", 11)), dead)
    val options = RMLOptions()
    options[AnalysisOptions.checkNotInitializedVars] = AnalysisOptions.CheckMode.Log
    // Under Log both issues come back as relation rows and the run does not fail.
    options[AnalysisOptions.checkDeadConditions] = AnalysisOptions.CheckMode.Log
    val logged = analyse(functions, options)
    // With the first column dropped, the single row names the dereference's location and z.
    assertEquals(listOf(listOf<Any>(IrLocationID(Attribute("*z"), loc(11)), z)), logged.getRelation(notInitializedVarUsage).map { it.drop(1) })
    // Only one dead condition is reported, and it is the inner j == 0 at loc(12).
    assertEquals(IrLocationID(Attribute("j == 0"), loc(12)), logged.getRelation(deadCondition).single()[1])

    options[AnalysisOptions.checkNotInitializedVars] = AnalysisOptions.CheckMode.Throw
    // With the variable check set to Throw, the run fails at the dereference's location.
    assertEquals(loc(11), assertFailsWith<DfaInvalidIrException> { analyse(functions, options) }.location)
    // An object that the IR gives no location stands at its function's declaration.
    assertEquals(loc(10), assertFailsWith<DfaInvalidIrException> { analyse(listOf(deref(ObjectID(Attribute("*z")))), options) }.location)
    // Skipping the variable check lets the dead-condition Throw be the one that fires, at loc(12).
    options[AnalysisOptions.checkNotInitializedVars] = AnalysisOptions.CheckMode.Skip
    options[AnalysisOptions.checkDeadConditions] = AnalysisOptions.CheckMode.Throw
    assertEquals(loc(12), assertFailsWith<DfaInvalidIrException> { analyse(functions, options) }.location)
  }
}
