/*
 * Translates toy front end CFGs into tuples, runs MayPointsToAnalysis on them through runOnF and
 * checks which statements are reached, which constants variables may hold and which values
 * conditions take. Facts keeps both the input tuples and the output relations as attribute-key
 * strings, so a test finds a statement through its input facts, such as the exit statement or a
 * branch target, and then looks it up in the output. The tests cover a branch that cannot be
 * taken, a loop on an unknown condition, filtering by equality with a constant and a comparison of
 * two variables.
 */
package com.intellij.rml.dfa.api.rml.analyses

import com.intellij.rml.dfa.api.ir.ToyCondition
import com.intellij.rml.dfa.api.ir.ToySimplifier
import com.intellij.rml.dfa.api.ir.ToyTranslator
import com.intellij.rml.dfa.api.ir.ast.IrEqualityKind
import com.intellij.rml.dfa.api.ir.ast.IrUnknownExpr
import com.intellij.rml.dfa.api.ir.cfg.IrCfg
import com.intellij.rml.dfa.api.ir.cfg.IrCfgCombiner
import com.intellij.rml.dfa.api.ir.cfg.buildCfg
import com.intellij.rml.dfa.api.ir.intConst
import com.intellij.rml.dfa.api.ir.intVar
import com.intellij.rml.dfa.api.ir.variable
import com.intellij.rml.dfa.api.rml.input.InputRelations
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.devtools.runOnF
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class MayPointsToAnalysisTest {
  /**
   * The translated facts of a function and the analysis' results, as attribute keys.
   */
  private class Facts(val input: List<DFATuple>, val output: Map<String, List<List<String>>>) {
    /**
     * Rows of one input relation as lists of attribute keys, in tuple order.
     */
    fun input(relation: RmlRelation) = input.filter { it.relation == relation.name }.map { t -> t.attributes.map { it.key } }

    /**
     * The second column of the single exitStmt tuple; single() throws if there is none or more
     * than one.
     */
    val exit get() = input(InputRelations.exitStmt).single()[1]

    /** The statement a branch of condition [o] jumps to. */
    fun branch(o: String, value: Boolean) = input(InputRelations.conditionalJump).single { it[2] == o && it[3] == if (value) "1" else "0" }[1]

    /** The constants [v] may hold at [s] (in the one context), by [pt] (incomingPT or outgoingPT). */
    fun values(pt: RmlRelation, s: String, v: String) = output.getValue(pt.name).filter { it[0] == s && it[1] == "0" && it[2] == v }.map { it[3] }.toSet()

    /**
     * The values in column 3 of conditionHolds rows for object o; "1" stands for true and "0" for
     * false, as in branch().
     */
    fun conditionValues(o: String) = output.getValue(conditionHolds.name).filter { it[2] == o }.map { it[3] }.toSet()

    /**
     * Checks reachability only in context "0", the one context values() also assumes.
     */
    fun reached(s: String) = listOf(s, "0") in output.getValue(reached.name)
  }

  private fun analyse(cfg: IrCfg): Facts {
    // Translates the CFG as the function f.
    val tuples = ToyTranslator().translate(Attribute("f"), cfg)
    // Asks runOnF for the four output relations that the Facts lookups read.
    return Facts(tuples, runOnF(listOf(MayPointsToAnalysis()), listOf(reached, incomingPT, outgoingPT, conditionHolds), tuples))
  }

  private fun compare(v: String, kind: IrEqualityKind, c: Int) = ToyCondition.Compare(intVar(v), kind, intConst(c))

  @Test
  fun `a branch whose comparison cannot hold is not reached, and only the taken branch's value reaches the return`() {
    // x = 1; if (x == 1) y = 2 else y = 3; return y
    val facts = analyse(buildCfg {
      addAssignmentStmt(variable("x"), intConst(1))
      simplifyBoolExpr(compare("x", IrEqualityKind.EQ, 1), ToySimplifier()) { branch, isTrue ->
        branch.addAssignmentStmt(variable("y"), intConst(if (isTrue) 2 else 3))
      }
      addReturnStmt(intVar("y"))
    })
    // Maps each assigned constant to its statement (column 2 to column 0), so "2" and "3" find the
    // two branch assignments.
    val assignments = facts.input(InputRelations.assignmentFromConstant).associate { it[2] to it[0] }
    assertTrue(facts.reached(assignments.getValue("2")))
    // x is 1, so x == 1 cannot be false: neither the false branch's target nor y = 3 is reached.
    assertFalse(facts.reached(assignments.getValue("3")))
    assertFalse(facts.reached(facts.branch("c1", false)))
    assertEquals(setOf("1"), facts.conditionValues("c1"))
    // Only 2 reaches the return.
    assertEquals(setOf("2"), facts.values(outgoingPT, facts.exit, "y"))
  }

  @Test
  fun `a loop on an unknown condition brings the values of both the entry and the body to the return`() {
    // x = 1; while (c != 0) x = 2; return x, with c never assigned
    val simplifier = ToySimplifier()
    val head = buildCfg { addAssignmentStmt(variable("x"), intConst(1)) }
    // Gives a condition entry and two branch ends that are wired by hand below; only the true
    // branch gets x = 2.
    val loop = simplifier.simplifyBoolExpr(compare("c", IrEqualityKind.NEQ, 0)) { isTrue -> if (isTrue) addAssignmentStmt(variable("x"), intConst(2)) }
    val tail = buildCfg { addReturnStmt(intVar("x")) }
    val cfg = IrCfgCombiner().run {
      addSubCfg(head)
      addSubCfg(loop.cfg)
      addSubCfg(tail)
      addEdge(head.cfg.exitNode, loop.conditionEnter)
      // This back edge from the body to the condition forms the loop.
      addEdge(loop.trueBranch, loop.conditionEnter)
      addEdge(loop.falseBranch, tail.cfg.startNode)
      build(head.cfg.startNode, tail.cfg.exitNode)
    }
    val facts = analyse(cfg)
    // c is never assigned, so its condition may come out both false and true.
    assertEquals(setOf("0", "1"), facts.conditionValues("c1"))
    assertEquals(setOf("1", "2"), facts.values(outgoingPT, facts.exit, "x"))
  }

  @Test
  fun `an equality to a constant lets only that constant into its true branch and all others into its false branch`() {
    // x = ?; if (x == 1) ... : x may hold any constant of the function (1, 1 - 1, 1 + 1 and the predefined ones)
    val facts = analyse(buildCfg {
      // x gets an unknown value, so before the check it may hold any constant of the function.
      addAssignmentStmt(variable("x"), IrUnknownExpr)
      simplifyBoolExpr(compare("x", IrEqualityKind.EQ, 1), ToySimplifier()) { _, _ -> }
    })
    assertEquals(setOf("1"), facts.values(incomingPT, facts.branch("c1", true), "x"))
    assertEquals(setOf("0", "2", "null", "+inf", "-inf"), facts.values(incomingPT, facts.branch("c1", false), "x"))
  }

  @Test
  fun `a comparison between two variables filters each by the values of the other`() {
    // if (c != 0) x = 1 else x = 2; y = 2; if (x == y) ... else ...
    val simplifier = ToySimplifier()
    val facts = analyse(buildCfg {
      simplifyBoolExpr(compare("c", IrEqualityKind.NEQ, 0), simplifier) { branch, isTrue ->
        branch.addAssignmentStmt(variable("x"), intConst(if (isTrue) 1 else 2))
      }
      addAssignmentStmt(variable("y"), intConst(2))
      simplifyBoolExpr(ToyCondition.Compare(intVar("x"), IrEqualityKind.EQ, intVar("y")), simplifier) { _, _ -> }
    })
    // x may be 1 or 2 against y = 2, so c2 may be false or true.
    assertEquals(setOf("0", "1"), facts.conditionValues("c2"))
    val equal = facts.branch("c2", true)
    val different = facts.branch("c2", false)
    // Only x = 2 equals y, so that is all the true branch lets through.
    assertEquals(setOf("2"), facts.values(incomingPT, equal, "x"))
    assertEquals(setOf("2"), facts.values(incomingPT, equal, "y"))
    // On the false branch x is left with 1, and y keeps 2 because x = 1 differs from it.
    assertEquals(setOf("1"), facts.values(incomingPT, different, "x"))
    assertEquals(setOf("2"), facts.values(incomingPT, different, "y"))
  }
}
