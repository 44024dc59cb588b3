/*
 * Runs analyses written in the DSL end to end on a small control-flow graph of function f.
 * Reachability grows the reached statements with incrementalize. It exists both as a class and as
 * an rml literal. Its output relation feeds Shapes, which tests negation, a repeated variable and
 * comparisons with constants. Switch checks that an RMLOptions key picks the branch of an If. Two
 * specifications are set up to be refused: SecondReachability produces reached a second time, and
 * NegatedLoop negates its own loop relation. The last test adds a script not written in the DSL to
 * the provider's script manager.
 */
package com.intellij.rml.dfa.scripts.rml.dsl

import com.intellij.openapi.util.Key
import com.intellij.rml.dfa.Cancellation
import com.intellij.rml.dfa.DFAEvaluator
import com.intellij.rml.dfa.DummyAnalysisRunner
import com.intellij.rml.dfa.RMLOptions
import com.intellij.rml.dfa.api.rml.input.C
import com.intellij.rml.dfa.api.rml.input.InputRelations
import com.intellij.rml.dfa.api.rml.input.M
import com.intellij.rml.dfa.api.rml.input.S
import com.intellij.rml.dfa.api.rml.input.V
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.devtools.description
import com.intellij.rml.dfa.devtools.runOnF
import com.intellij.rml.dfa.devtools.tuple
import com.intellij.rml.dfa.relations.IRelationsManager
import com.intellij.rml.dfa.repositories.RelationsRepository
import com.intellij.rml.dfa.scripts.Script
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.scripts.rml.dsl.lang.ExpressionBuilder
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.scripts.rml.dsl.lang.rml
import com.intellij.rml.dfa.scripts.rml.profiler.GlobalProfileManager
import com.intellij.rml.dfa.summaries.DFAInternalException
import com.intellij.rml.dfa.symtable.SymbolTable
import com.intellij.rml.dfa.ui.UIInstancesProvider
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * These relations are top-level objects, so the specifications that produce them and those that
 * read them refer to the same relation names.
 */
private val reached = RmlRelation1<S>("TestReached")
private val deadEnd = RmlRelation1<S>("TestDeadEnd")
private val selfJump = RmlRelation1<S>("TestSelfJump")
private val lateNonZero = RmlRelation2<S, V>("TestLateNonZero")
private val picked = RmlRelation1<S>("TestPicked")
/**
 * Read by Switch through option with the default false. A test sets it to true with
 * RMLOptions.put.
 */
private val useConditional = Key.create<Boolean>("testUseConditional")

/**
 * This single declaration block is the input of Reachability, Switch, SecondReachability,
 * NegatedLoop and LiteralReachability.
 */
private val jumps = Declarations {
  +InputRelations.startStmt
  +InputRelations.unconditionalJump
  +InputRelations.conditionalJump
}

/**
 * A rule given as an object rather than a lambda, as the must-points-to extensions write some: p
 * jumps unconditionally to s and is reached.
 */
private class ReachedJump(private val builder: ExpressionBuilder, private val s: S) : (S) -> RmlRelationExpression {
  /**
   * with(builder) brings the DSL operators into scope outside a Program lambda. The result holds
   * when p is reached and p jumps unconditionally to s.
   */
  override fun invoke(p: S): RmlRelationExpression = with(builder) { reached(p) * InputRelations.unconditionalJump(p, s) }
}

/**
 * Statements reachable from the function's start along jumps of either kind.
 */
private class Reachability : DfaAnalysisSpecification() {
  override val input by jumps
  override val output by Declarations { +reached }
  override val temp by Declarations { }
  override val program by Program {
    // There are three ways into s: being the start statement of some method, an unconditional jump
    // from a reached p, or a conditional jump from a reached p. On cfg this gives 0 (the start),
    // then 1 (via 0 -> 1), then 2 and 3 (conditional jumps from 1). The jump 2 -> 1 adds nothing
    // new. Statements 4 and 5 have no reached predecessor, so the self-jump 5 -> 5 never starts.
    incrementalize(reached) { s ->
      exist<M> { m -> InputRelations.startStmt(m, s) } +
        exist(ReachedJump(this, s)) +
        exist<S> { p -> reached(p) * InputRelations.conditionalJump(p, s, some, some) }
    }
  }
}

/**
 * Rules over the reached statements: negation, a variable repeated in one atom, comparisons with
 * constants.
 */
private class Shapes : DfaAnalysisSpecification() {
  /**
   * reached is an input here and is produced by Reachability, which comes first in the list the
   * test runs.
   */
  override val input by Declarations {
    +reached
    +InputRelations.unconditionalJump
    +InputRelations.conditionalJump
    +InputRelations.assignmentFromConstant
  }
  override val output by Declarations {
    +deadEnd
    +selfJump
    +lateNonZero
  }
  override val temp by Declarations { }
  override val program by Program {
    // Keeps reached statements with no outgoing jump of either kind. Statements 0, 1 and 2 all
    // jump somewhere, which leaves only 3.
    deadEnd assign { s -> reached(s) * !exist<S> { t -> InputRelations.unconditionalJump(s, t) + InputRelations.conditionalJump(s, t, some, some) } }
    // Repeating s in one atom makes both columns equal, so only 5 -> 5 matches. reached does not
    // filter this rule, so the unreached 5 still appears.
    selfJump assign { s -> InputRelations.unconditionalJump(s, s) }
    // In the test facts, (1, x, 0) fails both checks and (2, y, 0) fails the constant check. (2,
    // x, 7) and (3, y, 5) pass, giving "2 x" and "3 y".
    lateNonZero assign { s, v -> exist<C> { c -> InputRelations.assignmentFromConstant(s, v, c) * !(c eq const("0")) } * s.greater(const("1")) }
  }
}

/**
 * The option chooses which kind of jump the picked statements start.
 */
private class Switch : DfaAnalysisSpecification() {
  private val conditional = option(useConditional, false)
  override val input by jumps
  override val output by Declarations { +picked }
  override val temp by Declarations { }
  override val program by Program {
    // The condition is an option rather than a relation, so one branch serves the whole rule. With
    // false, the statements that start unconditional jumps are 0, 2, 4 and 5. With true, both
    // conditional rows start at 1, which gives one row.
    picked assign { s ->
      If(conditional) { InputRelations.conditionalJump(s, some, some, some) } Else { InputRelations.unconditionalJump(s, some) }
    }
  }
}

/**
 * Produces the relation that Reachability produces.
 */
private class SecondReachability : DfaAnalysisSpecification() {
  override val input by jumps
  override val output by Declarations { +reached }
  override val temp by Declarations { }
  override val program by Program {
    // Combined with Reachability, this second producer of reached makes the run throw
    // DFAInternalException.
    reached assign { s -> exist<M> { m -> InputRelations.startStmt(m, s) } }
  }
}

/**
 * Negates the relation its loop grows, which semi-naive evaluation cannot do.
 */
private class NegatedLoop : DfaAnalysisSpecification() {
  override val input by jumps
  override val output by Declarations { +reached }
  override val temp by Declarations { }
  override val program by Program {
    // !reached(p) inside the incrementalized body of reached is what the test expects to be
    // refused, with a message ending in the script name.
    incrementalize(reached) { s -> exist<S> { p -> !reached(p) * InputRelations.unconditionalJump(p, s) } }
  }
}

/**
 * Reachability written as an rml { } literal: statements reached from the start along unconditional jumps.
 */
private class LiteralReachability : DfaAnalysisSpecification() {
  override val input by jumps
  override val output by Declarations { +reached }
  override val temp by Declarations { }
  /**
   * The Program block is empty. buildRmlProgram supplies the program through the rml literal
   * instead.
   */
  override val program by Program { }
  /**
   * The literal declares only startStmt and unconditionalJump as input. Conditional jumps are not
   * followed, so only 0 and 1 are reached on cfg.
   */
  override fun buildRmlProgram() = rml {
    input {
      +InputRelations.startStmt
      +InputRelations.unconditionalJump
    }
    output { +reached }
    program {
      incrementalize(reached) { s ->
        exist<M> { m -> InputRelations.startStmt(m, s) } + exist<S> { p -> reached(p) * InputRelations.unconditionalJump(p, s) }
      }
    }
  }
}

class DslAnalysisTest {

  // 0 -> 1; 1 -> 2 if c, 1 -> 3 otherwise; 2 -> 1 (the loop); 4 -> 3 and 5 -> 5 are never reached
  private val cfg = listOf(
    tuple("StartStmt", "f", "0"),
    tuple("UnconditionalJump", "0", "1"),
    tuple("ConditionalJump", "1", "2", "c", "1"),
    tuple("ConditionalJump", "1", "3", "c", "0"),
    tuple("UnconditionalJump", "2", "1"),
    tuple("UnconditionalJump", "4", "3"),
    tuple("UnconditionalJump", "5", "5"),
  )

  private fun run(analyses: List<DfaAnalysisSpecification>, outputs: List<RmlRelation>, tuples: List<DFATuple>,
                  options: RMLOptions = RMLOptions()) = runOnF(analyses, outputs, tuples, options).mapValues { it.value.toSet() }

  private fun rows(vararg rows: String) = rows.map { it.split(" ") }.toSet()

  @Test
  fun `reachability over jumps reaches the fixpoint of a loop, written as a class or as a literal`() {
    val result = run(listOf(Reachability()), listOf(reached), cfg)
    assertEquals(rows("0", "1", "2", "3"), result[reached.name])
    assertEquals(rows("0", "1"), run(listOf(LiteralReachability()), listOf(reached), cfg)[reached.name])
  }

  @Test
  fun `rules with exist and negation, a repeated variable and comparisons with constants`() {
    val tuples = cfg + listOf(
      tuple("AssignmentFromConstant", "1", "x", "0"),
      tuple("AssignmentFromConstant", "2", "x", "7"),
      tuple("AssignmentFromConstant", "2", "y", "0"),
      tuple("AssignmentFromConstant", "3", "y", "5"),
    )
    val result = run(listOf(Reachability(), Shapes()), listOf(deadEnd, selfJump, lateNonZero), tuples)
    assertEquals(rows("3"), result[deadEnd.name])
    assertEquals(rows("5"), result[selfJump.name])
    assertEquals(rows("2 x", "3 y"), result[lateNonZero.name])
  }

  @Test
  fun `an option switches the branch of an If`() {
    assertEquals(rows("0", "2", "4", "5"), run(listOf(Switch()), listOf(picked), cfg)[picked.name])
    val options = RMLOptions().apply { put(useConditional, true) }
    assertEquals(rows("1"), run(listOf(Switch()), listOf(picked), cfg, options)[picked.name])
  }

  @Test
  fun `two scripts producing one relation, or a loop negating its own relation, are refused`() {
    val twice = assertThrows<DFAInternalException> { run(listOf(Reachability(), SecondReachability()), listOf(reached), cfg) }
    // The message names the relation in quotes, followed by the script that already produces it.
    assertTrue(twice.message!!.startsWith("Relation \"TestReached\" is already produced by \""), twice.message)
    val negated = assertThrows<DFAInternalException> { run(listOf(NegatedLoop()), listOf(reached), cfg) }
    assertTrue(negated.message!!.startsWith("Negation of incrementalized relation") && negated.message!!.endsWith("in script NegatedLoop"),
               negated.message)
  }

  @Test
  fun `a script not written in the DSL declares no relations, so the script manager lists none for it and runs it`() {
    // The provider comes from analyzing f on cfg with Reachability alone, so its script manager
    // starts with that description's scripts.
    val provider = DFAEvaluator(description(listOf(Reachability()), listOf(reached)), DummyAnalysisRunner()).analyzeFunction(Attribute("f"), cfg)
    var ran = false
    // This script only records that it ran and declares no relations.
    val plain = object : Script {
      override fun getName() = "Plain"
      override fun run(repository: RelationsRepository, relationsManager: IRelationsManager, symbolTable: SymbolTable, options: RMLOptions,
                       cancellation: Cancellation, uiInstancesProvider: UIInstancesProvider, profileManager: GlobalProfileManager) {
        ran = true
      }
    }
    val scriptManager = provider.factory.scriptManager
    scriptManager.addScript(plain)
    // After refresh, outputRelations still lists only reached, because plain contributes nothing.
    scriptManager.refresh()
    assertEquals(listOf(reached.name), scriptManager.outputRelations)
    // The task runs plain directly with an empty Cancellation lambda, which flips ran.
    provider.getRunScriptTask(plain, RMLOptions()).run(Cancellation { })
    assertTrue(ran)
  }
}
