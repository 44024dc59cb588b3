/*
 * Checks single interpreter features by building a throwaway analysis for each test and running it
 * over hand-written facts of one function. Rules turns a list of output relations and a program
 * body into a specification. Its input is always the two assignment relations. run executes that
 * one specification through runOnF and turns each output relation into a set of space-joined rows,
 * keyed by relation name. Each test then compares those sets with the rows its rules must derive
 * from the facts.
 */
package com.intellij.rml.dfa.scripts.rml

import com.intellij.rml.dfa.api.rml.input.C
import com.intellij.rml.dfa.api.rml.input.InputRelations.assignmentFromConstant
import com.intellij.rml.dfa.api.rml.input.InputRelations.assignmentFromVar
import com.intellij.rml.dfa.api.rml.input.S
import com.intellij.rml.dfa.api.rml.input.V
import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.devtools.runOnF
import com.intellij.rml.dfa.devtools.tuple
import com.intellij.rml.dfa.scripts.rml.dsl.Declarations
import com.intellij.rml.dfa.scripts.rml.dsl.DfaAnalysisSpecification
import com.intellij.rml.dfa.scripts.rml.dsl.Program
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.scripts.rml.dsl.lang.StatementBlockBuilder
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/**
 * Rules of the RML interpreter, each written in the DSL and run on facts of one function:
 * AssignmentFromConstant(s, v, c) is "s: v := c", AssignmentFromVar(s, v, w) is "s: v := w".
 */
class RmlInterpreterTest {
  /**
   * The outputs list both declares the relations the body may assign and, in run, names the
   * relations read back. The temp declarations are empty, so every relation a body derives must be
   * one of the outputs.
   */
  private class Rules(outputs: List<RmlRelation>, body: StatementBlockBuilder.() -> Unit) : DfaAnalysisSpecification() {
    override val input by Declarations { +assignmentFromConstant; +assignmentFromVar }
    override val output by Declarations { outputs.forEach { +it } }
    override val temp by Declarations { }
    override val program by Program(body)
  }

  private fun run(facts: List<DFATuple>, outputs: List<RmlRelation>, body: StatementBlockBuilder.() -> Unit): Map<String, Set<String>> {
    // Each row's attributes are joined with a space, so the row (a, b) becomes "a b". Collecting
    // the rows into a set makes the comparison ignore row order and duplicates.
    return runOnF(listOf(Rules(outputs, body)), outputs, facts).mapValues { (_, rows) -> rows.map { it.joinToString(" ") }.toSet() }
  }

  @Test
  fun `forAll needs every statement, exist one`() {
    val everywhere = RmlRelation1<V>("TestEverywhere")
    val somewhere = RmlRelation1<V>("TestSomewhere")
    // The statements are 0 and 1: a is assigned at both, d only at 0.
    val facts = listOf(tuple("AssignmentFromVar", "0", "a", "b"), tuple("AssignmentFromVar", "1", "a", "c"),
                       tuple("AssignmentFromVar", "0", "d", "b"))
    val result = run(facts, listOf(everywhere, somewhere)) {
      // forAll ranges over every statement in the S domain. a has an assignment at both 0 and 1,
      // so it holds. d fails at s = 1 because no w gives AssignmentFromVar(1, d, w).
      everywhere assign { v -> forAll<S> { s -> exist<V> { w -> assignmentFromVar(s, v, w) } } }
      // exist<S, V> binds two variables at once, so any single assignment to v is enough.
      somewhere assign { v -> exist<S, V> { s, w -> assignmentFromVar(s, v, w) } }
    }
    assertEquals(setOf("a"), result["TestEverywhere"])
    assertEquals(setOf("a", "d"), result["TestSomewhere"])
  }

  @Test
  fun `If over a relation decides for each tuple`() {
    val marked = RmlRelation1<V>("TestMarked")
    // x: null and copied (then holds); y: null only (then fails); z: "0" (else holds); w: copied only (else fails)
    val facts = listOf(tuple("AssignmentFromConstant", "1", "x", "null"), tuple("AssignmentFromVar", "2", "x", "y"),
                       tuple("AssignmentFromConstant", "3", "y", "null"), tuple("AssignmentFromConstant", "4", "z", "0"),
                       tuple("AssignmentFromVar", "5", "w", "x"))
    val result = run(facts, listOf(marked)) {
      // The condition is decided separately for each v. Where v has a null constant, v needs a
      // copy from some u. Otherwise v needs any constant assignment. The result is the union of
      // both cases.
      marked assign { v ->
        If(exist<S> { s -> assignmentFromConstant(s, v, const<C>("null")) }) {
          exist<S, V> { s, u -> assignmentFromVar(s, v, u) }
        } Else {
          exist<S, C> { s, c -> assignmentFromConstant(s, v, c) }
        }
      }
    }
    assertEquals(setOf("x", "z"), result["TestMarked"])
  }

  @Test
  fun `comparisons with a constant and between two variables`() {
    val notNull = RmlRelation1<S>("TestNotNull")
    val before3 = RmlRelation1<S>("TestBefore3")
    val selfCopy = RmlRelation1<S>("TestSelfCopy")
    val otherCopy = RmlRelation1<S>("TestOtherCopy")
    val facts = listOf(tuple("AssignmentFromConstant", "1", "x", "null"), tuple("AssignmentFromConstant", "4", "z", "0"),
                       tuple("AssignmentFromVar", "2", "x", "y"), tuple("AssignmentFromVar", "6", "q", "q"))
    val result = run(facts, listOf(notNull, before3, selfCopy, otherCopy)) {
      // eq compares the bound constant c with the constant "null". The negation drops statement 1,
      // which assigns null, and keeps statement 4, which assigns "0".
      notNull assign { s -> exist<V, C> { v, c -> assignmentFromConstant(s, v, c) * !(c eq const<C>("null")) } }
      // The comparison sits outside exist because s is the free variable. Of the constant
      // assignments at statements 1 and 4, only 1 is below 3.
      before3 assign { s -> exist<V, C> { v, c -> assignmentFromConstant(s, v, c) } * s.less(const<S>("3")) }
      // eq between two bound variables keeps only statement 6, where q := q.
      selfCopy assign { s -> exist<V, V> { v, w -> assignmentFromVar(s, v, w) * (v eq w) } }
      // The negated equality keeps statement 2 (x := y) and drops statement 6.
      otherCopy assign { s -> exist<V, V> { v, w -> assignmentFromVar(s, v, w) * !(v eq w) } }
    }
    assertEquals(setOf("4"), result["TestNotNull"])
    assertEquals(setOf("1"), result["TestBefore3"])
    assertEquals(setOf("6"), result["TestSelfCopy"])
    assertEquals(setOf("2"), result["TestOtherCopy"])
  }

  @Test
  fun `incrementalize repeats until the fixpoint and columns swap under an underscore`() {
    val flows = RmlRelation2<V, V>("TestFlows")
    val reversed = RmlRelation2<V, V>("TestReversed")
    // b := a; c := b; d := c; e := d, so every later variable holds every earlier one
    val facts = listOf(tuple("AssignmentFromVar", "1", "b", "a"), tuple("AssignmentFromVar", "2", "c", "b"),
                       tuple("AssignmentFromVar", "3", "d", "c"), tuple("AssignmentFromVar", "4", "e", "d"))
    val result = run(facts, listOf(flows, reversed)) {
      // The base case is a direct copy of w into v. The step adds v holding w when v holds u and u
      // was assigned w. Rounds are repeated until no row is new. Round 1 gives b a, c b, d c and e
      // d. Round 2 adds c a, d b and e c. Round 3 adds d a and e b. Round 4 adds e a. Round 5 adds
      // nothing, leaving 10 rows.
      incrementalize(flows) { v, w ->
        exist<S> { s -> assignmentFromVar(s, v, w) } + exist<V> { u -> flows(v, u) * exist<S> { s -> assignmentFromVar(s, u, w) } }
      }
      // some ignores the statement column. Swapping v and w turns the fact b := a into the row "a
      // b".
      reversed assign { v, w -> assignmentFromVar(some, w, v) }
    }
    val order = listOf("a", "b", "c", "d", "e")
    // Each variable is paired with every variable before it in order: for i = 2, c gives "c a" and
    // "c b". That makes 0 + 1 + 2 + 3 + 4 = 10 rows.
    assertEquals(order.flatMapIndexed { i, v -> order.take(i).map { "$v $it" } }.toSet(), result["TestFlows"])
    assertEquals(setOf("a b", "b c", "c d", "d e"), result["TestReversed"])
  }
}
