/*
 * Tests that PathSensitivityStage splits a CFG so that a condition after a join gets its own copy
 * for each path into the join. Each test builds a small CFG, either with the buildCfg builder and
 * simplifyBoolExpr or by hand with IrCfgCombiner. It then runs performStages with just this stage,
 * built from a lambda that supplies a ReadWriteCollector, and counts blocks, instructions or
 * terminators in the resulting graph. The reachable helper tells which copy of a condition a given
 * branch leads to.
 */
package com.intellij.rml.dfa.api.transform

import com.intellij.rml.dfa.api.ir.ToyCondition
import com.intellij.rml.dfa.api.ir.ToySimplifier
import com.intellij.rml.dfa.api.ir.ast.IrAssignmentStmt
import com.intellij.rml.dfa.api.ir.ast.IrComparisonCondition
import com.intellij.rml.dfa.api.ir.ast.IrEqualityKind
import com.intellij.rml.dfa.api.ir.IrLocation
import com.intellij.rml.dfa.api.ir.ast.IrFieldID
import com.intellij.rml.dfa.api.ir.ast.IrFunctionID
import com.intellij.rml.dfa.api.ir.ast.IrInstruction
import com.intellij.rml.dfa.api.ir.ast.IrLoadStmt
import com.intellij.rml.dfa.api.ir.ast.IrLocationID
import com.intellij.rml.dfa.api.ir.ast.IrStaticCallStmt
import com.intellij.rml.dfa.api.ir.ast.IrReturnStmt
import com.intellij.rml.dfa.api.ir.ast.ObjectID
import com.intellij.rml.dfa.api.ir.cfg.IrCFGBlock
import com.intellij.rml.dfa.api.ir.cfg.IrCfg
import com.intellij.rml.dfa.api.ir.cfg.IrCfgCombiner
import com.intellij.rml.dfa.api.ir.cfg.buildCfg
import com.intellij.rml.dfa.api.ir.intConst
import com.intellij.rml.dfa.api.ir.intVar
import com.intellij.rml.dfa.api.ir.variable
import com.intellij.rml.dfa.atttributes.Attribute
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Test

class PathSensitivityStageTest {
  /**
   * Depth-first walk over cfg.graph successors that returns every block reachable from `from`,
   * with `from` itself included.
   */
  private fun reachable(cfg: IrCfg, from: IrCFGBlock): Set<IrCFGBlock> {
    val seen = linkedSetOf(from)
    val stack = ArrayDeque(listOf(from))
    // seen.add both tests and marks a block, so the filter passes only blocks not met before. Each
    // block is pushed once, which keeps the walk finite on loops.
    while (stack.isNotEmpty()) cfg.graph[stack.removeLast()].filter { seen.add(it) }.forEach { stack.addLast(it) }
    return seen
  }

  @Test
  fun `blocks between a join and a condition on a variable set in both branches are copied per branch`() {
    // if (p == 0) x = 1 else x = 2; w = 0; if (x == 1) y = 1; return y
    val simplifier = ToySimplifier()
    val cfg = buildCfg {
      simplifyBoolExpr(ToyCondition.Compare(intVar("p"), IrEqualityKind.EQ, intConst(0)), simplifier) { branch, isTrue ->
        branch.addAssignmentStmt(variable("x"), intConst(if (isTrue) 1 else 2))
      }
      addAssignmentStmt(variable("w"), intConst(0))
      simplifyBoolExpr(ToyCondition.Compare(intVar("x"), IrEqualityKind.EQ, intConst(1)), simplifier) { branch, isTrue ->
        if (isTrue) branch.addAssignmentStmt(variable("y"), intConst(1))
      }
      addReturnStmt(intVar("y"))
    }

    val result = cfg.performStages(listOf(PathSensitivityStage { ReadWriteCollector() }))

    // Destructuring takes the first two terminators of the input CFG in the map's order: here the
    // p == 0 condition and then the x == 1 one.
    val (first, second) = cfg.terminators.values.map { it.condition }
    // The first condition comes before any join, so the result still holds exactly one terminator
    // for it.
    val firstBranches = result.terminators.values.single { it.condition == first }
    val secondCopies = result.terminators.filterValues { it.condition == second }.keys
    assertEquals(2, secondCopies.size)
    // Each branch of the first condition must reach exactly one copy of the second. Together with
    // assertNotSame below, this shows that the true and false paths lead to different copies.
    val viaTrue = reachable(result, firstBranches.trueBranch).intersect(secondCopies).single()
    val viaFalse = reachable(result, firstBranches.falseBranch).intersect(secondCopies).single()
    assertNotSame(viaTrue, viaFalse)
    // The assignment w = 0 between the join and the condition is copied too; the return after the
    // second join is not.
    assertEquals(2, result.graph.nodes().count { it.instructions.any { i -> i is IrAssignmentStmt && i.v == variable("w") } })
    assertEquals(1, result.graph.nodes().count { it.instructions.any { i -> i is IrReturnStmt } })
    // The result has exactly five more blocks than the input, which fixes how much the stage
    // copies for this CFG shape.
    assertEquals(cfg.graph.nodes().size + 5, result.graph.nodes().size)
  }

  @Test
  fun `a condition after a loop keeps apart the value from before the loop and from each branch of its body`() {
    // x = 0; while (i < 10) { if (p == 0) x = 1 else x = 2 }; if (x == 1) y = 1; return y
    fun block(vararg instructions: IrInstruction) = IrCFGBlock(instructions.toList())
    // The name becomes the key of the condition's ObjectID attribute, which is how the assertion
    // below finds the copies of "last".
    fun condition(name: String, left: String, kind: IrEqualityKind, right: Int) =
      IrComparisonCondition(intVar(left), intConst(right), kind, ObjectID(Attribute(name)))
    val start = block(IrAssignmentStmt(variable("x"), intConst(0)))
    val (header, body, join) = List(3) { block() }
    val (after, thenBlock, exit) = List(3) { block() }
    val setOne = block(IrAssignmentStmt(variable("x"), intConst(1)))
    val setTwo = block(IrAssignmentStmt(variable("x"), intConst(2)))
    val combiner = IrCfgCombiner()
    // Adds both outgoing edges and the terminator that labels them. Each conditional block needs
    // all three calls to match.
    fun branch(from: IrCFGBlock, condition: IrComparisonCondition, onTrue: IrCFGBlock, onFalse: IrCFGBlock) {
      combiner.addEdge(from, onTrue)
      combiner.addEdge(from, onFalse)
      combiner.addTerminator(from, condition, onTrue, onFalse)
    }
    combiner.addEdge(start, header)
    branch(header, condition("loop", "i", IrEqualityKind.LT, 10), body, after)
    branch(body, condition("inner", "p", IrEqualityKind.EQ, 0), setOne, setTwo)
    // join to header is the loop's back edge. after is the loop exit, which leads on to the last
    // condition.
    listOf(setOne to join, setTwo to join, join to header, thenBlock to exit, after to exit).forEach { (from, to) -> combiner.addEdge(from, to) }
    branch(after, condition("last", "x", IrEqualityKind.EQ, 1), thenBlock, exit)
    // start and exit become the CFG's entry and exit blocks.
    val cfg = combiner.build(start, exit)

    val result = cfg.performStages(listOf(PathSensitivityStage { ReadWriteCollector() }))

    // x can reach the last condition with three values: 0 when the loop body never runs, and 1 or
    // 2 from each branch of the body. So three copies of that terminator are expected.
    assertEquals(3, result.terminators.values.count { it.condition.obj.id.key == "last" })
  }

  @Test
  fun `a load and a call whose variables are set in both branches are copied per branch`() {
    // if (p == 0) r = 1 else r = 2; x = r.f; if (p == 0) q = 1 else q = 2; g(q)
    val cfg = buildCfg {
      // Builds two consecutive diamonds on p == 0, the first setting r and the second setting q.
      for (name in listOf("r", "q")) {
        simplifyBoolExpr(ToyCondition.Compare(intVar("p"), IrEqualityKind.EQ, intConst(0)), ToySimplifier()) { branch, isTrue ->
          branch.addAssignmentStmt(variable(name), intConst(if (isTrue) 1 else 2))
        }
        // The load reads r, which is set in both branches of the first diamond, so it sits between
        // that join and the next condition.
        if (name == "r") addInstruction(IrLoadStmt(variable("x"), variable("r"), null, IrFieldID(Attribute("f")), IrLocation("a", 0, 1, 1, 1)))
      }
      // The call passes q, which is set in both branches of the second diamond.
      addInstruction(IrStaticCallStmt(IrFunctionID(Attribute("g")), listOf(variable("q")), IrLocationID(Attribute("call"), IrLocation("a", 2, 3, 1, 3))))
    }

    val result = cfg.performStages(listOf(PathSensitivityStage { ReadWriteCollector() }))

    // The load and the call each appear in two blocks, one per branch that reaches them.
    assertEquals(2, result.graph.nodes().count { it.instructions.any { i -> i is IrLoadStmt } })
    assertEquals(2, result.graph.nodes().count { it.instructions.any { i -> i is IrStaticCallStmt } })
  }
}
