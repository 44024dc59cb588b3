/*
 * Builds a small control-flow graph with the IR API, translates it into RML facts, runs the
 * may-points-to analysis on it and prints the results. The helpers v, int and compare build IR
 * variables, integer constants and comparisons, and Conditions passes those comparisons through
 * unchanged as branch conditions. main assembles three sub-graphs, joins them into one CFG,
 * analyses it with a console runner and then reads the output relations by column position.
 */
package com.intellij.rml.dfa.examples

import com.intellij.rml.dfa.AnalysisRunner
import com.intellij.rml.dfa.DFAEvaluator
import com.intellij.rml.dfa.DummyAnalysisRunner
import com.intellij.rml.dfa.SinglePassAnalysisDescription
import com.intellij.rml.dfa.api.ir.ast.IrComparisonCondition
import com.intellij.rml.dfa.api.ir.ast.IrCondition
import com.intellij.rml.dfa.api.ir.ast.IrConstExpr
import com.intellij.rml.dfa.api.ir.ast.IrEqualityKind
import com.intellij.rml.dfa.api.ir.ast.IrType
import com.intellij.rml.dfa.api.ir.ast.IrVarRefExpr
import com.intellij.rml.dfa.api.ir.ast.ObjectID
import com.intellij.rml.dfa.api.ir.ast.VarID
import com.intellij.rml.dfa.api.ir.cfg.IrBoolExpr
import com.intellij.rml.dfa.api.ir.cfg.IrBoolExprSimplifier
import com.intellij.rml.dfa.api.ir.cfg.IrCfg
import com.intellij.rml.dfa.api.ir.cfg.IrCfgBuilder
import com.intellij.rml.dfa.api.ir.cfg.IrCfgCombiner
import com.intellij.rml.dfa.api.ir.cfg.buildCfg
import com.intellij.rml.dfa.api.rml.analyses.MayPointsToAnalysis
import com.intellij.rml.dfa.api.rml.analyses.conditionHolds
import com.intellij.rml.dfa.api.rml.analyses.outgoingPT
import com.intellij.rml.dfa.api.rml.analyses.reached
import com.intellij.rml.dfa.api.rml.input.DomainInfo
import com.intellij.rml.dfa.api.rml.input.InputRelations
import com.intellij.rml.dfa.api.rml.input.InputRelationsExtra
import com.intellij.rml.dfa.api.translator.IrCFGToRMLTranslator
import com.intellij.rml.dfa.api.translator.IrInstructionTranslator
import com.intellij.rml.dfa.api.translator.IrTranslationContext
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.ui.ConsoleUI
import com.intellij.rml.dfa.ui.UIInstancesProvider
import com.intellij.rml.dfa.ui.console.SystemConsole

/**
 * A front end whose conditions are IR conditions already.
 */
internal object Conditions : IrBoolExprSimplifier<IrCondition>() {
  override fun parse(expr: IrCondition): IrBoolExpr<IrCondition> = IrBoolExpr.Condition(expr)
  override fun translate(condition: IrCondition, builder: IrCfgBuilder): IrCondition = condition
}

internal fun v(name: String) = VarID(Attribute(name))
internal fun int(value: Int) = IrConstExpr("$value", IrType.Integer)
/**
 * The object id is built from the name, kind and value, so each distinct comparison gets its own
 * id; main prints that id as the branch's name.
 */
internal fun compare(name: String, kind: IrEqualityKind, value: Int) =
  IrComparisonCondition(IrVarRefExpr(v(name), IrType.Integer), int(value), kind, ObjectID(Attribute("$name $kind $value")))

/**
 * The function's RML facts, as the IR translator gives them.
 */
internal fun translate(function: Attribute, cfg: IrCfg) = object : IrCFGToRMLTranslator() {
  override fun getInstructionTranslator(ctx: IrTranslationContext) = IrInstructionTranslator(ctx)
}.translate(function, cfg)

/**
 * MayPointsToAnalysis, giving the relations that the examples read.
 */
fun exampleAnalysis() = SinglePassAnalysisDescription(DomainInfo.domainTypesDescriptor, InputRelationsExtra.relations,
                                                      listOf(reached, outgoingPT, conditionHolds), listOf(MayPointsToAnalysis()), emptyList())

/**
 * Analyses `x = 1; if (x == 1) y = 2 else y = 3; while (c != 0) x = 2; return y` (c is never
 * assigned, so unknown) and prints what each variable may hold at the exit and the branches never
 * taken.
 */
fun main() {
  val entry = buildCfg {
    addAssignmentStmt(v("x"), int(1))
    simplifyBoolExpr(compare("x", IrEqualityKind.EQ, 1), Conditions) { branch, isTrue -> branch.addAssignmentStmt(v("y"), int(if (isTrue) 2 else 3)) }
  }
  // The loop is built as a detached condition whose true branch assigns x; its edges are wired by
  // the combiner below.
  val loop = Conditions.simplifyBoolExpr(compare("c", IrEqualityKind.NEQ, 0)) { isTrue -> if (isTrue) addAssignmentStmt(v("x"), int(2)) }
  val exit = buildCfg { addReturnStmt(IrVarRefExpr(v("y"), IrType.Integer)) }
  val cfg = IrCfgCombiner().run {
    listOf(entry, loop.cfg, exit).forEach(::addSubCfg)
    // Entry flows into the loop condition, the loop body flows back to it, and the false branch
    // leads to the return block.
    addEdge(entry.cfg.exitNode, loop.conditionEnter)
    addEdge(loop.trueBranch, loop.conditionEnter)
    addEdge(loop.falseBranch, exit.cfg.startNode)
    build(entry.cfg.startNode, exit.cfg.exitNode)
  }

  val function = Attribute("f")
  val tuples = translate(function, cfg)
  val description = exampleAnalysis()
  // Everything is delegated to DummyAnalysisRunner except the UI, which goes to the system
  // console.
  val runner = object : AnalysisRunner by DummyAnalysisRunner() {
    override val uiInstancesProvider = UIInstancesProvider(SystemConsole(), ConsoleUI())
  }
  val evaluator = DFAEvaluator(description, runner)
  val provider = evaluator.analyzeFunction(function, tuples)
  // rows reads analysis output and facts reads the translated input; both turn each tuple into its
  // attribute keys, so columns are picked by index.
  fun rows(relation: String) = provider.getTuples(relation, -1).map { t -> t.attributes.map { it.key } }
  fun facts(relation: String) = tuples.filter { it.relation == relation }.map { t -> t.attributes.map { it.key } }

  // single() throws unless the function has exactly one exit statement; column 1 holds that
  // statement.
  val exitStmt = facts(InputRelations.exitStmt.name).single()[1]
  // Keeps the outgoingPT rows at the exit statement, groups column 3 (what a variable may hold) by
  // column 2 (the variable), and prints them sorted by name.
  rows(outgoingPT.name).filter { it[0] == exitStmt }.groupBy({ it[2] }, { it[3] }).toSortedMap().forEach { (name, values) ->
    println("at the exit $name may hold ${values.sorted().joinToString()}")
  }
  val reachedStmts = rows(reached.name).map { it[0] }.toSet()
  // Reduced to statement, condition and outcome so it can be matched against the from, condition
  // and boolean columns of conditionalJump.
  val holds = rows(conditionHolds.name).map { listOf(it[0], it[2], it[3]) }.toSet()
  // A branch counts as never taken when its jump statement is reached but no conditionHolds row
  // records that outcome; jumps in unreached statements are skipped, and a "1" outcome is the true
  // branch.
  facts(InputRelations.conditionalJump.name)
    .filter { (from, _, o, b) -> from in reachedStmts && listOf(from, o, b) !in holds }
    .forEach { (_, _, o, b) -> println("the ${if (b == "1") "true" else "false"} branch of `$o` is never taken") }
  evaluator.finish()
}
