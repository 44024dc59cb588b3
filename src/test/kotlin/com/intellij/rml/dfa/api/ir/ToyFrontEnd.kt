/*
 * Supplies a tiny front end for the tests: a condition type of comparisons joined by And, a
 * simplifier that turns them into IR conditions, a translator built on the stock instruction
 * translator, and helpers for variables and integer constants. exampleFunction uses them to build
 * a CFG with an assignment, a two-part condition leading into two assignments, and a return.
 */
package com.intellij.rml.dfa.api.ir

import com.intellij.rml.dfa.api.ir.ast.IrComparisonCondition
import com.intellij.rml.dfa.api.ir.ast.IrCondition
import com.intellij.rml.dfa.api.ir.ast.IrConstExpr
import com.intellij.rml.dfa.api.ir.ast.IrEqualityKind
import com.intellij.rml.dfa.api.ir.ast.IrExpr
import com.intellij.rml.dfa.api.ir.ast.IrType
import com.intellij.rml.dfa.api.ir.ast.IrVarRefExpr
import com.intellij.rml.dfa.api.ir.ast.ObjectID
import com.intellij.rml.dfa.api.ir.ast.VarID
import com.intellij.rml.dfa.api.ir.cfg.IrBoolExpr
import com.intellij.rml.dfa.api.ir.cfg.IrBoolExprSimplifier
import com.intellij.rml.dfa.api.ir.cfg.IrCfg
import com.intellij.rml.dfa.api.ir.cfg.IrCfgBuilder
import com.intellij.rml.dfa.api.ir.cfg.buildCfg
import com.intellij.rml.dfa.api.translator.IrCFGToRMLTranslator
import com.intellij.rml.dfa.api.translator.IrInstructionTranslator
import com.intellij.rml.dfa.api.translator.IrTranslationContext
import com.intellij.rml.dfa.atttributes.Attribute

/**
 * The front end of a toy language for the tests: comparisons joined by &&; each comparison gets its
 * own condition object c1, c2, ...
 */
sealed class ToyCondition {
  class Compare(val left: IrExpr, val kind: IrEqualityKind, val right: IrExpr) : ToyCondition()
  class And(val left: ToyCondition, val right: ToyCondition) : ToyCondition()
}

class ToySimplifier : IrBoolExprSimplifier<ToyCondition>() {
  /**
   * Counter behind the names c1, c2, ...; it starts at 0 and is pre-incremented, so the first
   * condition a simplifier translates is c1 and later ones keep counting.
   */
  private var conditions = 0

  /**
   * And becomes IrBoolExpr.And of both sides parsed recursively; a Compare is a leaf condition.
   */
  override fun parse(expr: ToyCondition): IrBoolExpr<ToyCondition> = when (expr) {
    is ToyCondition.And -> IrBoolExpr.And(parse(expr.left), parse(expr.right))
    is ToyCondition.Compare -> IrBoolExpr.Condition(expr)
  }

  override fun translate(condition: ToyCondition, builder: IrCfgBuilder): IrCondition {
    // The condition must be a Compare, as parse makes every leaf; an And would fail this cast.
    val compare = condition as ToyCondition.Compare
    return IrComparisonCondition(compare.left, compare.right, compare.kind, ObjectID(Attribute("c${++conditions}")))
  }
}

class ToyTranslator : IrCFGToRMLTranslator() {
  override fun getInstructionTranslator(ctx: IrTranslationContext) = IrInstructionTranslator(ctx)
}

fun variable(name: String) = VarID(Attribute(name))

fun intVar(name: String) = IrVarRefExpr(variable(name), IrType.Integer)

fun intConst(value: Int) = IrConstExpr("$value", IrType.Integer)

/**
 * x = 1; if (x == 1 && y != 0) z = x else z = 2; return z
 */
fun exampleFunction(): IrCfg = buildCfg {
  addAssignmentStmt(variable("x"), intConst(1))
  val condition = ToyCondition.And(
    ToyCondition.Compare(intVar("x"), IrEqualityKind.EQ, intConst(1)),
    ToyCondition.Compare(intVar("y"), IrEqualityKind.NEQ, intConst(0)),
  )
  // Each branch assigns z: x on the true side and 2 on the false side.
  simplifyBoolExpr(condition, ToySimplifier()) { branch, isTrue ->
    branch.addAssignmentStmt(variable("z"), if (isTrue) intVar("x") else intConst(2))
  }
  addReturnStmt(intVar("z"))
}
