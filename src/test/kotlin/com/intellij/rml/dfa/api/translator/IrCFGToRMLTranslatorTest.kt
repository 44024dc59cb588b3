/*
 * Checks the relation tuples that ToyTranslator emits for a CFG. Each tuple is rendered as text
 * and filtered by relation name, keeping the translator's order. Each assertion therefore pins the
 * emission order as well as the content.
 */
package com.intellij.rml.dfa.api.translator

import com.intellij.rml.dfa.api.ir.ToyCondition
import com.intellij.rml.dfa.api.ir.ToySimplifier
import com.intellij.rml.dfa.api.ir.ToyTranslator
import com.intellij.rml.dfa.api.ir.ast.IrConstExpr
import com.intellij.rml.dfa.api.ir.ast.IrEqualityKind
import com.intellij.rml.dfa.api.ir.ast.IrType
import com.intellij.rml.dfa.api.ir.ast.IrVarRefExpr
import com.intellij.rml.dfa.api.ir.cfg.IrCfg
import com.intellij.rml.dfa.api.ir.cfg.buildCfg
import com.intellij.rml.dfa.api.ir.exampleFunction
import com.intellij.rml.dfa.api.ir.intConst
import com.intellij.rml.dfa.api.ir.intVar
import com.intellij.rml.dfa.api.ir.variable
import com.intellij.rml.dfa.api.rml.input.InputRelations
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class IrCFGToRMLTranslatorTest {
  /**
   * Matches on the name followed by "(", so a relation whose name is a prefix of another's does
   * not pick up the other's tuples.
   */
  private fun tuplesOf(cfg: IrCfg, vararg relations: RmlRelation): List<String> =
    ToyTranslator().translate(Attribute("f"), cfg).map { it.toString() }
      .filter { tuple -> relations.any { tuple.startsWith("${it.name}(") } }

  @Test
  fun `a function with a short-circuit condition gives its statements, jumps and comparisons`() {
    val cfg = exampleFunction()
    // Statements: 1 entry, 2 x = 1, 3 x == 1, 4/5 its exits, 6 y != 0, 7/8 its exits, 9 joined false
    // exit, 10-11 z = x, 12-13 z = 2, 14 join, 15 return.
    assertEquals(
      listOf("AssignmentFromConstant(2, x, 1)", "AssignmentFromVar(11, z, x)", "AssignmentFromConstant(13, z, 2)"),
      tuplesOf(cfg, InputRelations.assignmentFromConstant, InputRelations.assignmentFromVar),
    )
    // Each conditional statement gives two jumps, one ending in 1 for the true target and one
    // ending in 0 for the false target. c1 and c2 number the conditions in the order they were
    // created.
    assertEquals(
      listOf(
        "UnconditionalJump(1, 2)", "UnconditionalJump(2, 3)",
        "ConditionalJump(3, 4, c1, 1)", "ConditionalJump(3, 5, c1, 0)",
        "UnconditionalJump(4, 6)", "UnconditionalJump(5, 9)",
        "ConditionalJump(6, 7, c2, 1)", "ConditionalJump(6, 8, c2, 0)",
        "UnconditionalJump(7, 10)", "UnconditionalJump(8, 9)", "UnconditionalJump(9, 12)", "UnconditionalJump(10, 11)",
        "UnconditionalJump(11, 14)", "UnconditionalJump(12, 13)", "UnconditionalJump(13, 14)", "UnconditionalJump(14, 15)",
      ),
      tuplesOf(cfg, InputRelations.unconditionalJump, InputRelations.conditionalJump),
    )
    // Each condition gives one row per outcome, and the false row carries the negated operator.
    // For example, x == 1 gives == for outcome 1 and != for outcome 0.
    assertEquals(
      listOf(
        "ComparisonWithConstCondition(c1, 1, x, 1, ==)", "ComparisonWithConstCondition(c1, 0, x, 1, !=)",
        "ComparisonWithConstCondition(c2, 1, y, 0, !=)", "ComparisonWithConstCondition(c2, 0, y, 0, ==)",
      ),
      tuplesOf(cfg, InputRelations.comparisonWithConstCondition),
    )
    assertEquals(listOf("StartStmt(f, 1)", "ExitStmt(f, 15)"), tuplesOf(cfg, InputRelations.startStmt, InputRelations.exitStmt))
  }

  @Test
  fun `comparisons are normalised by operand kind, and ordering of non-numbers is unsupported`() {
    // Three cases: a constant on the left, a variable compared with a variable, and an ordering
    // between strings.
    val conditions = listOf(
      ToyCondition.Compare(intConst(5), IrEqualityKind.LT, intVar("x")),
      ToyCondition.Compare(intVar("x"), IrEqualityKind.LTEQ, intVar("y")),
      ToyCondition.Compare(IrVarRefExpr(variable("s"), IrType.String), IrEqualityKind.GT, IrConstExpr("a", IrType.String)),
    )
    val simplifier = ToySimplifier()
    // The branch lambda adds nothing, since only the conditions' tuples are checked.
    val cfg = buildCfg { conditions.forEach { simplifyBoolExpr(it, simplifier) { _, _ -> } } }
    // 5 < x is rewritten as x > 5, with the variable moved to the left. The string ordering is
    // marked UnsupportedCondition but still gets its comparison rows.
    assertEquals(
      listOf(
        "ComparisonWithConstCondition(c1, 1, x, 5, >)", "ComparisonWithConstCondition(c1, 0, x, 5, <=)",
        "ComparisonWithVarCondition(c2, 1, x, y, <=)", "ComparisonWithVarCondition(c2, 0, x, y, >)",
        "UnsupportedCondition(c3)",
        "ComparisonWithConstCondition(c3, 1, s, a, >)", "ComparisonWithConstCondition(c3, 0, s, a, <=)",
      ),
      tuplesOf(cfg, InputRelations.comparisonWithConstCondition, InputRelations.comparisonWithVarCondition, InputRelations.unsupportedCondition),
    )
  }
}
