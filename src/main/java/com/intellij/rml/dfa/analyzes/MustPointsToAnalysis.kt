package com.intellij.rml.dfa.analyzes

import com.intellij.rml.dfa.AnalysisPass
import com.intellij.rml.dfa.analyzes.extensions.callContext
import com.intellij.rml.dfa.analyzes.extensions.deadCondition
import com.intellij.rml.dfa.analyzes.extensions.functionReachableExit
import com.intellij.rml.dfa.analyzes.extensions.inputMayPointsTo
import com.intellij.rml.dfa.analyzes.extensions.modifiedHeapPT
import com.intellij.rml.dfa.analyzes.extensions.substitutePlaceholders
import com.intellij.rml.dfa.analyzes.input.InputRelationsPredefined
import com.intellij.rml.dfa.api.rml.input.C
import com.intellij.rml.dfa.api.rml.input.F
import com.intellij.rml.dfa.api.rml.input.InputRelations
import com.intellij.rml.dfa.api.rml.input.InputRelationsExtra
import com.intellij.rml.dfa.api.rml.input.InputRelationsGlobal
import com.intellij.rml.dfa.api.rml.input.K
import com.intellij.rml.dfa.api.rml.input.M
import com.intellij.rml.dfa.api.rml.input.N
import com.intellij.rml.dfa.api.rml.input.O
import com.intellij.rml.dfa.api.rml.input.R
import com.intellij.rml.dfa.api.rml.input.S
import com.intellij.rml.dfa.api.rml.input.V
import com.intellij.rml.dfa.scripts.rml.dsl.Declarations
import com.intellij.rml.dfa.api.rml.analyses.MayPointsToAnalysis
import com.intellij.rml.dfa.api.rml.analyses.conditionHolds
import com.intellij.rml.dfa.api.rml.analyses.outgoingPT
import com.intellij.rml.dfa.api.rml.input.B
import com.intellij.rml.dfa.scripts.rml.dsl.Program
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlAtomicExpr
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlBinaryExpr
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlIncrementalizeStatement
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlRelationAssignStatement
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlRelationDeclaration
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlStatementBlock
import com.intellij.rml.dfa.scripts.rml.dsl.lang.AttributeVar
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation4
import com.intellij.rml.dfa.scripts.rml.dsl.lang.StatementBlockBuilder

/**
 * Statements reached from the function's start, per context: MayPointsToAnalysis's.
 */
val reached = com.intellij.rml.dfa.api.rml.analyses.reached

/**
 * Values a variable may hold on entry to a statement: MayPointsToAnalysis's.
 */
val incomingPT = com.intellij.rml.dfa.api.rml.analyses.incomingPT

/**
 * The record type R1 is R2 or a subtype of it: the program's, in InputRelationsGlobal.
 */
val subtypeTC = InputRelationsGlobal.subtypeTC

/**
 * Every value the variable may hold somewhere in the function, loaded values included.
 */
val varMayPointsTo = RmlRelation2<V, C>("VarMayPointsTo")

/**
 * Values that the function hands to code it does not control.
 */
val uncontrolledVar = RmlRelation2<M, C>("UncontrolledVar")

/**
 * A reached statement hands the variable to code the analysis does not control.
 */
val varLeakStatement = RmlRelation2<S, V>("VarLeakStatement")

/**
 * The values that leak at the statement.
 */
val constLeakStatement = RmlRelation2<S, C>("ConstLeakStatement")

/**
 * MayPointsToAnalysis carried over a whole program, one function at a time (callees first): besides
 * the values of the variables per statement and context, the values of loaded variables, the calls'
 * contexts, the mapping of the callees' placeholders (the values their parameters start with) to
 * the caller's values, and the uses of variables and fields before they are assigned. Extensions
 * (MustPointsToExtensionApi) whose baseAnalysis is this class add their relations and blocks; the
 * analysis description hands them in. pass says where the extensions' forSecondPass relations go: the first pass produces them, the second reads them.
 */
class MustPointsToAnalysis(private val pass: AnalysisPass = AnalysisPass.Pass1) : MayPointsToAnalysis() {
  private val fieldExtensions get() = extensions.filterIsInstance<MustPointsToExtensionApi>()

  private val CurFunction = RmlRelation1<M>("CurFunction")

  /**
   * On entry to (Out: on exit from) the statement, the field of a record the function created may
   * not have been assigned yet.
   */
  private val UninitializedField = RmlRelation4<S, K, C, F>("UninitializedField")
  private val UninitializedFieldOut = RmlRelation4<S, K, C, F>("UninitializedFieldOut")

  /**
   * The statement may assign the field of the record: a store through a variable that may point
   * to it, or a call whose callee may write it.
   */
  private val Initializes = RmlRelation4<S, K, C, F>("Initializes")

  /**
   * What the analysis produces itself (its outputs and temps) is not read as an input.
   */
  override val input: List<RmlRelationDeclaration>
    get() {
      val produced = (output + temp).map { it.relationName }.toSet()
      return (super.input + baseInput + fieldExtensions.flatMap { it.input } + if (pass == AnalysisPass.Pass2) secondPass() else emptyList())
        .filter { it.relationName !in produced }
    }

  override val output: List<RmlRelationDeclaration>
    get() = super.output + baseOutput + fieldExtensions.flatMap { it.output } + if (pass == AnalysisPass.Pass1) secondPass() else emptyList()

  override val summary: List<RmlRelationDeclaration>
    get() = baseSummary + fieldExtensions.flatMap { it.summary + it.globalSummary }

  override val temp: List<RmlRelationDeclaration>
    get() = super.temp + baseTemp + fieldExtensions.flatMap { it.temp }

  private fun secondPass() = fieldExtensions.flatMap { it.forSecondPass }

  private val baseInput by Declarations {
    +InputRelations.exitStmt
    +InputRelations.varDereference
    +InputRelations.load
    +InputRelations.callExpression
    +InputRelations.callArgument
    +InputRelations.parameter
    +InputRelations.newRecordInstanceCreation
    +InputRelations.storeConst
    +InputRelations.storeVar
    +InputRelations.storeExpr
    +InputRelationsGlobal.field
    +subtypeTC
    +InputRelationsExtra.uncontrolledVarStmt
    InputRelationsPredefined.relations.forEach { +it }
  }

  private val baseOutput by Declarations {
    +varMayPointsTo
    +callContext
    +substitutePlaceholders
    +inputMayPointsTo
    +varLeakStatement
    +constLeakStatement
    +notInitializedVarUsage
    +notInitializedFieldUsage
    +deadCondition
  }

  private val baseSummary by Declarations {
    +functionReachableExit
    +uncontrolledVar
    +modifiedHeapPT
  }

  private val baseTemp by Declarations {
    +CurFunction
    +UninitializedField
    +UninitializedFieldOut
    +Initializes
  }

  private val init by Program {
    CurFunction assign { m -> exist<S> { s -> InputRelations.startStmt(m, s) } }
    // The n-th parameter starts with the n-th placeholder; a caller maps it to its argument's values.
    incomingPT unite { s, k, v, c ->
      exist<M, N> { m, n -> InputRelations.startStmt(m, s) * InputRelations.parameter(m, n, v) * InputRelationsPredefined.placeholderValue(n, c) } *
        (k eq const("0"))
    }
  }

  private val updatePointsToWithCalls by Program {
    reached unite { s, k ->
      exist<S> { p -> reached(p, k) * InputRelations.unconditionalJump(p, s) } +
        exist<S, O, B> { p, o, b -> InputRelations.conditionalJump(p, s, o, b) * conditionHolds(p, k, o, b) }
    }
    call(updatePointsTo)
    // A loaded variable takes every value that the extensions find for it.
    outgoingPT unite { s, k, v, c -> reached(s, k) * InputRelations.load(s, v, some, some, some) * varMayPointsTo(v, c) }
    call(updateConditions)
    varMayPointsTo unite { v, c -> exist<S, K> { s, k -> incomingPT(s, k, v, c) + outgoingPT(s, k, v, c) } }
    // A call runs the callee in every context in which the callee's exit is reached.
    callContext unite { s, k1, k2 -> reached(s, k1) * exist<M> { m -> InputRelations.callExpression(s, m, some) * functionReachableExit(m, k2) } }
    // The callee's n-th placeholder stands for the values of the n-th argument; its other
    // values stand for themselves.
    substitutePlaceholders unite { s, m, k, ph, c ->
      InputRelations.callExpression(s, m, some) * reached(s, k) * (
        exist<N, V> { n, v -> InputRelationsPredefined.placeholderValue(n, ph) * InputRelations.callArgument(s, n, v) * incomingPT(s, k, v, c) } +
          !InputRelationsPredefined.placeholderValue(some, ph) * (ph eq c))
    }
    inputMayPointsTo unite { m, o, ph, c -> exist<S, K> { s, k -> InputRelations.callExpression(s, m, o) * substitutePlaceholders(s, m, k, ph, c) } }
  }

  /**
   * The fields of a new record are not assigned until a statement on the way may assign them.
   */
  private val uninitializedFields by Program {
    Initializes assign { s, k, c, f ->
      exist<V> { v ->
        (InputRelations.storeConst(s, v, f, some) + InputRelations.storeVar(s, v, f, some) + InputRelations.storeExpr(s, v, f)) * incomingPT(s, k, v, c)
      } + exist<M, K, C> { m, k2, ph -> callContext(s, k, k2) * modifiedHeapPT(m, k2, ph, f, some) * substitutePlaceholders(s, m, k, ph, c) }
    }
    incrementalize(listOf(UninitializedFieldOut, UninitializedField), StatementBlockBuilder().apply {
      UninitializedFieldOut unite { s, k, c, f ->
        reached(s, k) * (exist<R, R> { r1, r2 -> InputRelations.newRecordInstanceCreation(s, c, r1) * subtypeTC(r1, r2) * InputRelationsGlobal.field(f, r2) } +
          UninitializedField(s, k, c, f) * !Initializes(s, k, c, f))
      }
      UninitializedField unite { t, k, c, f ->
        exist<S> { s ->
          UninitializedFieldOut(s, k, c, f) *
            (InputRelations.unconditionalJump(s, t) + exist<O, B> { o, b -> InputRelations.conditionalJump(s, t, o, b) * conditionHolds(s, k, o, b) })
        }
      }
    }.buildStatementBlock())
  }

  private val results by Program {
    call(uninitializedFields)
    functionReachableExit assign { m, k -> exist<S> { s -> InputRelations.exitStmt(m, s) * reached(s, k) } }
    varLeakStatement assign { s, v -> InputRelationsExtra.uncontrolledVarStmt(s, v) * exist<K> { k -> reached(s, k) } }
    constLeakStatement assign { s, c -> exist<K, V> { k, v -> varLeakStatement(s, v) * incomingPT(s, k, v, c) } }
    uncontrolledVar assign { m, c -> CurFunction(m) * exist<S> { s -> constLeakStatement(s, c) } }
    // The uses at located objects: dereferences, call arguments and the receivers of loads.
    notInitializedVarUsage assign { s, o, v ->
      exist<K> { k -> reached(s, k) * !exist<C> { c -> incomingPT(s, k, v, c) } } *
        (InputRelations.callExpression(s, some, o) * exist<N> { n -> InputRelations.callArgument(s, n, v) } + InputRelations.load(s, some, v, some, o) +
        InputRelations.varDereference(s, v, o))
    }
    notInitializedFieldUsage assign { s, o, f, m ->
      CurFunction(m) * exist<K, V, C> { k, r, c -> InputRelations.load(s, some, r, f, o) * incomingPT(s, k, r, c) * UninitializedField(s, k, c, f) }
    }
    deadCondition assign { s, o -> InputRelations.conditionalJump(s, some, o, some) * !exist<K> { k -> reached(s, k) } }
  }

  /**
   * A summary relation whose first column is the function keeps only the current function's
   * tuples, whatever the rules that filled it left in that column.
   */
  private fun StatementBlockBuilder.ownSummaries() {
    for (declaration in summary.filter { it.domainNames.firstOrNull() == "Method" }.distinctBy { it.relationName }) {
      val variables = declaration.domainNames.indices.map { "x$it" }
      val own = RmlBinaryExpr(RmlAtomicExpr(declaration.relationName, variables.map { AttributeVar(it) }),
                              RmlAtomicExpr(CurFunction.name, listOf(AttributeVar(variables[0]))), RmlBinaryExpr.RelationBinOp.AND)
      call(RmlStatementBlock(listOf(RmlRelationAssignStatement(declaration.relationName, variables, own, false))))
    }
  }

  private fun StatementBlockBuilder.mainLoop() {
    val relations = (loopRelations + varMayPointsTo).map { it.name } + fieldExtensions.flatMap { ext -> ext.loopRelations.map { it.relationName } }
    val body = RmlStatementBlock(listOf(updatePointsToWithCalls) + fieldExtensions.map { it.updatePointsTo })
    call(RmlStatementBlock(listOf(RmlIncrementalizeStatement(relations.distinct(), RmlStatementBlock(emptyList()), body))))
  }

  /**
   * MayPointsToAnalysis runs first; the main loop then carries on from its results, first without
   * unknown values, then with them.
   */
  override val program by Program {
    fieldExtensions.forEach { ext -> ext.flags.forEach { (name, value) -> assign(ext.flag(name, value), value) } }
    call(init)
    fieldExtensions.forEach { call(it.init) }
    call(super.program)
    fieldExtensions.forEach { call(it.handleUnknownsFalse) }
    mainLoop()
    fieldExtensions.forEach { call(it.handleUnknownsTrue) }
    mainLoop()
    call(results)
    fieldExtensions.forEach { call(it.intermediate) }
    fieldExtensions.forEach { call(it.finish) }
    ownSummaries()
  }
}
