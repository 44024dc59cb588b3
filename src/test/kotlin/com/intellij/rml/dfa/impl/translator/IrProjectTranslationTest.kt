/*
 * Tests how IR declarations become RML facts and how a project checks its identifiers. The fixture
 * holds record A with field f and run(), record B extending A and overriding run(), and a main
 * that creates a B, stores to f, loads f inside an unknown branch condition, calls run virtually
 * and returns. The first test checks the call graph, the local, global and predefined facts, and
 * that mutate visits each statement once. The second test adds a call to an undeclared function
 * and checks checkEnvironment under Throw and under Log.
 */
package com.intellij.rml.dfa.impl.translator

import com.intellij.rml.dfa.Cancellation
import com.intellij.rml.dfa.DfaAnalysisKind
import com.intellij.rml.dfa.RMLOptions
import com.intellij.rml.dfa.api.ir.DfaInvalidIrException
import com.intellij.rml.dfa.api.ir.IrEnvironment
import com.intellij.rml.dfa.api.ir.IrLocation
import com.intellij.rml.dfa.api.ir.IrProject
import com.intellij.rml.dfa.api.ir.IrProjectFactory
import com.intellij.rml.dfa.api.ir.ast.IrCondition
import com.intellij.rml.dfa.api.ir.ast.IrConstExpr
import com.intellij.rml.dfa.api.ir.ast.IrFieldDecl
import com.intellij.rml.dfa.api.ir.ast.IrFieldID
import com.intellij.rml.dfa.api.ir.ast.IrFunctionDecl
import com.intellij.rml.dfa.api.ir.ast.IrFunctionID
import com.intellij.rml.dfa.api.ir.ast.IrLoadStmt
import com.intellij.rml.dfa.api.ir.ast.IrLocationID
import com.intellij.rml.dfa.api.ir.ast.IrNewRecordStmt
import com.intellij.rml.dfa.api.ir.ast.IrRecordDecl
import com.intellij.rml.dfa.api.ir.ast.IrRecordID
import com.intellij.rml.dfa.api.ir.ast.IrStatement
import com.intellij.rml.dfa.api.ir.ast.IrStaticCallStmt
import com.intellij.rml.dfa.api.ir.ast.IrStoreStmt
import com.intellij.rml.dfa.api.ir.ast.IrTopLevelDecl
import com.intellij.rml.dfa.api.ir.ast.IrType
import com.intellij.rml.dfa.api.ir.ast.IrUnsupportedCondition
import com.intellij.rml.dfa.api.ir.ast.IrVarRefExpr
import com.intellij.rml.dfa.api.ir.ast.IrVirtualCallStmt
import com.intellij.rml.dfa.api.ir.ast.ObjectID
import com.intellij.rml.dfa.api.ir.ast.VarID
import com.intellij.rml.dfa.api.ir.cfg.IrBoolExpr
import com.intellij.rml.dfa.api.ir.cfg.IrBoolExprSimplifier
import com.intellij.rml.dfa.api.ir.cfg.IrCfgBuilder
import com.intellij.rml.dfa.api.ir.cfg.buildCfg
import com.intellij.rml.dfa.api.rml.AnalysisOptions
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.scripts.rml.profiler.DummyProfileManager
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class IrProjectTranslationTest {
  /**
   * Distinct offsets keep each declaration's and each site's location distinct, so assertions can
   * compare them.
   */
  private fun loc(offset: Int) = IrLocation("Main.kt", offset, offset + 1, 1, offset + 1)

  private val a = IrRecordID(Attribute("A"))
  private val b = IrRecordID(Attribute("B"))
  private val f = IrFieldID(Attribute("A.f"))
  private val aRun = IrFunctionID(Attribute("A.run"))
  private val bRun = IrFunctionID(Attribute("B.run"))
  private val main = IrFunctionID(Attribute("main"))
  private val self = VarID(Attribute("this"))
  private val x = VarID(Attribute("x"))
  private val y = VarID(Attribute("y"))

  // A branch on an unknown condition whose block holds the statement that computes it.
  private val unknownBranch = object : IrBoolExprSimplifier<IrStatement>() {
    // The whole statement is treated as a single opaque condition.
    override fun parse(expr: IrStatement) = IrBoolExpr.Condition(expr)

    // The statement is emitted into the current block before the branch. That keeps the load in
    // the CFG even though its condition is not understood.
    override fun translate(condition: IrStatement, builder: IrCfgBuilder): IrCondition {
      builder.addInstruction(condition)
      return IrUnsupportedCondition(ObjectID(Attribute("c")))
    }
  }

  // record A { f; run() }, record B : A { run() }
  // main() { x = new B; x.f = 1; if (?(y = x.f)) {}; x.run(); return y }
  private val declarations: List<IrTopLevelDecl> = listOf(
    IrRecordDecl(a, loc(0), emptyList(), listOf(IrFieldDecl(f, loc(1))), mapOf("run()" to aRun)),
    IrRecordDecl(b, loc(2), listOf(a), emptyList(), mapOf("run()" to bRun)),
    IrFunctionDecl(aRun, loc(3), listOf(self), buildCfg {}, parameterTypes = mapOf(self to a)),
    IrFunctionDecl(bRun, loc(4), listOf(self), buildCfg {}, parameterTypes = mapOf(self to b)),
    IrFunctionDecl(main, loc(5), emptyList(), buildCfg {
      addInstruction(IrNewRecordStmt(x, b, IrLocationID(Attribute("new B"), loc(6))))
      // The store goes through x's type B, but the field is A.f. It is declared in A only and
      // reached through B's super record.
      addInstruction(IrStoreStmt(x, b, f, IrConstExpr("1", IrType.Integer), loc(7)))
      // Both branch bodies are empty, so only the load in the condition's block adds facts.
      simplifyBoolExpr(IrLoadStmt(y, x, b, f, loc(8)), unknownBranch) { _, _ -> }
      // A virtual call named by the static type A and the method key "run()". The receiver x is
      // argument 0.
      addInstruction(IrVirtualCallStmt(a, "run()", listOf(x), IrLocationID(Attribute("call run"), loc(9))))
      addReturnStmt(IrVarRefExpr(y, IrType.Integer))
    }),
  )

  /**
   * Translates one declaration with default options and a cancellation that does nothing.
   */
  private fun translate(project: IrProject, decl: IrTopLevelDecl) =
    translateInputToRml(decl, project, DummyProfileManager(), RMLOptions(), Cancellation {})

  /**
   * Local facts carry the statement as their first attribute, which is dropped by default. Global
   * and per-function facts keep every column.
   */
  private fun List<DFATuple>.facts(relation: String, dropStatement: Boolean = true) =
    filter { it.relation == relation }.map { tuple -> tuple.attributes.drop(if (dropStatement) 1 else 0).map { it.toString() } }.toSet()

  @Test
  fun `a virtual call reaches the override, and loads, stores, calls and records become facts`() {
    val project = IrProjectFactory.getInstance().getProject(declarations)
    // Dispatch on A's "run()" reaches A's own method and B's override, so main has two callees.
    assertEquals(setOf(aRun, bRun), project.callGraph[main])
    // The run bodies are empty, so they call nothing.
    assertEquals(emptySet(), project.callGraph[aRun])

    val local = translate(project, declarations[4]).localTuples
    assertEquals(setOf(listOf("new B", "B")), local.facts("NewRecordInstanceCreation"))
    assertEquals(setOf(listOf("x", "A.f", "1")), local.facts("StoreConst"))
    // The load fact ends with its location, as a string.
    assertEquals(setOf(listOf("y", "x", "A.f", loc(8).toString())), local.facts("Load"))
    // The one call site yields one CallExpression per possible target.
    assertEquals(setOf(listOf("A.run", "call run"), listOf("B.run", "call run")), local.facts("CallExpression"))
    // The argument at index 0 is x, the receiver.
    assertEquals(setOf(listOf("0", "x")), local.facts("CallArgument"))

    // Field facts are global and come from the record that declares the field.
    assertEquals(setOf(listOf("A.f", "A")), translate(project, declarations[0]).globalTuples.facts("Field", dropStatement = false))
    val run = translate(project, declarations[3]).localTuples
    // Parameter relates the function, the index and the variable. ParameterType takes the type
    // from parameterTypes.
    assertEquals(setOf(listOf("B.run", "0", "this")), run.facts("Parameter", dropStatement = false))
    assertEquals(setOf(listOf("B.run", "this", "B")), run.facts("ParameterType", dropStatement = false))

    val predefined = IrToRmlTranslator(project, RMLOptions()).getPredefinedTuples(DfaAnalysisKind.Interprocedural)
    // Both run bodies are empty; main is not, so it is not listed.
    assertEquals(setOf(listOf("A.run"), listOf("B.run")), predefined.facts("EmptyMethod", dropStatement = false))

    // Each statement is rewritten once, the one in the condition's block too.
    val rewritten = mutableListOf<IrStatement>()
    // The lambda returns each statement unchanged and only records it.
    project.mutate { rewritten += it; it }
    // Five for main: the creation, the store, the load, the call and the return. The run bodies
    // contribute none.
    assertEquals(5, rewritten.size)
  }

  @Test
  fun `an undeclared identifier is an invalid IR error at its declaration under Throw and only logged under Log`() {
    // g is called but never declared, so the caller's environment names an identifier that cannot
    // be resolved.
    val g = IrFunctionID(Attribute("g"))
    val caller = IrFunctionDecl(IrFunctionID(Attribute("caller")), loc(20), emptyList(), buildCfg {
      addInstruction(IrStaticCallStmt(g, emptyList(), IrLocationID(Attribute("call g"), loc(21))))
    })
    val project = IrProjectFactory.getInstance().getProject(declarations + caller)
    val environment = IrEnvironment()
    // The environment is merged from every declaration, the caller included.
    project.declarations.forEach { environment += translate(project, it).environment }
    val options = RMLOptions()
    options[AnalysisOptions.checkEnvironment] = AnalysisOptions.CheckMode.Throw

    // The field of B's super record, the variables and the sites of main all resolve.
    checkEnvironment(IrProjectFactory.getInstance().getProject(declarations), environment, options)
    val error = assertFailsWith<DfaInvalidIrException> { checkEnvironment(project, environment, options) }
    // The error points at the caller's declaration, loc(20), not at the call site, loc(21).
    assertEquals(loc(20), error.location)
    assertTrue("g" in error.message!!)

    options[AnalysisOptions.checkEnvironment] = AnalysisOptions.CheckMode.Log
    // Under Log the same check returns normally.
    checkEnvironment(project, environment, options)
  }
}
