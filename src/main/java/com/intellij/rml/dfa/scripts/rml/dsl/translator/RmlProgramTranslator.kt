/*
 * Converts a DSL program tree into the RML statement tree, walking statements through statement
 * and relation expressions through expression and its helpers atom, binary, quantify and
 * comparison. translate first registers options, relation declarations and subgroups in
 * varManager, and only then translates statements, because relationTypes looks up each relation's
 * columns there. Scopes are immutable maps from DSL variable names to Variable, extended for each
 * quantifier. All nodes share one Context. freshCounter supplies renamed variables across the
 * whole translator, and disableSemiNaive marks every node returned while translating inside a
 * disable-semi-naive expression.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.translator

import com.intellij.openapi.util.Ref
import com.intellij.rml.dfa.scripts.rml.VariablesManager
import com.intellij.rml.dfa.scripts.rml.ast.Context
import com.intellij.rml.dfa.scripts.rml.ast.Expr
import com.intellij.rml.dfa.scripts.rml.ast.RelExpr
import com.intellij.rml.dfa.scripts.rml.ast.RelExprAttributeRegexp
import com.intellij.rml.dfa.scripts.rml.ast.RelExprBinary
import com.intellij.rml.dfa.scripts.rml.ast.RelExprComparison
import com.intellij.rml.dfa.scripts.rml.ast.RelExprIf
import com.intellij.rml.dfa.scripts.rml.ast.RelExprOrder
import com.intellij.rml.dfa.scripts.rml.ast.RelExprPredefinedPredicate
import com.intellij.rml.dfa.scripts.rml.ast.RelExprQuantify
import com.intellij.rml.dfa.scripts.rml.ast.RelExprSingleAttribute
import com.intellij.rml.dfa.scripts.rml.ast.RelExprUnary
import com.intellij.rml.dfa.scripts.rml.ast.RelExprVar
import com.intellij.rml.dfa.scripts.rml.ast.RelExprVarEquivalence
import com.intellij.rml.dfa.scripts.rml.ast.Stmt
import com.intellij.rml.dfa.scripts.rml.ast.StmtAssign
import com.intellij.rml.dfa.scripts.rml.ast.StmtIncrementalize
import com.intellij.rml.dfa.scripts.rml.ast.StmtList
import com.intellij.rml.dfa.scripts.rml.ast.StmtPrint
import com.intellij.rml.dfa.scripts.rml.ast.StmtRelAssign
import com.intellij.rml.dfa.scripts.rml.dsl.ast.AttributeBinOp
import com.intellij.rml.dfa.scripts.rml.dsl.ast.ComparisonBinOp
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlAtomicExpr
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlBinaryExpr
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlBooleanExpression
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlBooleanVar
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlCondition
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlDisableSemiNaiveExpr
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlIfExpr
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlIncrementalizeStatement
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlOption
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlOrderExpr
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlPredefinedPredicateExpr
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlPrintStatement.PrintArgument
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlPrintStatement
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlProgram
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlQuantifyExpr
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlRelationAssignStatement
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlRelationComparisonExpr
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlRelationComparisonWithConstExpr
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlStatement
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlStatementBlock
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlUnaryExpr
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlVariableAssignStatement
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlVariableComparisonExpr
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlVariableEquivalenceExpr
import com.intellij.rml.dfa.scripts.rml.dsl.lang.AttributeVar
import com.intellij.rml.dfa.scripts.rml.dsl.lang.ConstValue
import com.intellij.rml.dfa.scripts.rml.dsl.lang.CurRMLIteration
import com.intellij.rml.dfa.scripts.rml.dsl.lang.CustomFunction
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RegexpValue
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RelationArgument
import com.intellij.rml.dfa.scripts.rml.dsl.lang.Underscore
import com.intellij.rml.dfa.scripts.rml.dsl.lang.toInt
import com.intellij.rml.dfa.summaries.RmlParseException

/**
 * Turns a DSL program into the RML tree, registering its declarations, options and control
 * variables in varManager. A variable of the DSL (a rule parameter or a quantified one) keeps its
 * name unless it would hide a variable of an enclosing binding; then it gets a fresh one.
 */
class RmlProgramTranslator(private val varManager: VariablesManager, astNodeCounter: Ref<Int>) {
  /**
   * name is the RML-side name, which may be a renamed fresh one; type is the domain type name
   * taken from a relation column or a quantifier.
   */
  private class Variable(val name: String, val type: String)

  /**
   * One Context, built on the shared node counter, is passed to every node this translator
   * creates.
   */
  private val ctx = Context(astNodeCounter)
  /**
   * Never reset, so fresh names keep growing over all uses of this instance: x'0, then x'1, and so
   * on.
   */
  private var freshCounter = 0
  /**
   * True only while a subtree inside an RmlDisableSemiNaiveExpr is translated.
   */
  private var disableSemiNaive = false

  fun translate(program: RmlProgram): Stmt {
    for (option in program.options) {
      // Boolean defaults come in as 1 or 0 (OptionBuilder uses toInt) and go back to Boolean here,
      // so 1 becomes true; other option types pass the Int through.
      varManager.addOption(option.name, if (option.type == RmlOption.Type.BOOLEAN) option.defaultValue != 0 else option.defaultValue)
    }
    // Only input relations carry modifications; output, summary and temp relations register just
    // their names and domain names.
    program.inputDeclarations.forEach { varManager.addInputRelation(it.relationName, it.domainNames, it.modifications) }
    program.outputDeclarations.forEach { varManager.addOutputRelation(it.relationName, it.domainNames) }
    program.summaryDeclarations.forEach { varManager.addSummaryRelation(it.relationName, it.domainNames) }
    program.tempDeclarations.forEach { varManager.addTempRelation(it.relationName, it.domainNames) }
    // Subgroups are set after all relations are registered.
    program.relationSubgroups.forEach { (relation, subgroup) -> varManager.setRelationSubgroup(relation, subgroup) }
    // Statements come last, so every relation named in them is already registered when
    // relationTypes looks it up.
    return statement(program.statementBlock)
  }

  private fun statement(stmt: RmlStatement): Stmt = when (stmt) {
    is RmlStatementBlock -> StmtList(stmt.statements.map { statement(it) }, ctx)
    is RmlRelationAssignStatement -> relationAssign(stmt)
    is RmlVariableAssignStatement -> {
      // The variable is registered on each assignment and receives the constant 1 for true or 0
      // for false.
      varManager.addVariable(stmt.variable.name)
      StmtAssign(stmt.variable.name, Expr.Const(stmt.value.toInt()), ctx)
    }
    is RmlIncrementalizeStatement -> {
      // Each relation name is looked up in varManager before the loop node is built; the results
      // are not used.
      stmt.relationNames.forEach { varManager.getRelation(it) }
      // The init block is translated before the loop block.
      StmtIncrementalize(stmt.relationNames, statement(stmt.initBlock), statement(stmt.loopBlock), ctx)
    }
    is RmlPrintStatement -> StmtPrint(stmt.args.map { printValue(it) } + listOfNotNull(stmt.end), ctx)
  }

  /**
   * A relation prints together with the names of its column domain types.
   */
  private fun printValue(arg: PrintArgument): Any = when (arg) {
    is PrintArgument.StringArgument -> arg.value
    is PrintArgument.RelationArgument ->
      StmtPrint.RelationPrintBundle(arg.name, varManager.getRelation(arg.name).map { it.name })
    is PrintArgument.RelationCustomFunArgument -> StmtPrint.RelationCustomPrint(arg.relName, arg.function)
  }

  /**
   * unite becomes rel := rel OR expr, with the target itself as left operand.
   */
  private fun relationAssign(stmt: RmlRelationAssignStatement): Stmt {
    // The number of rule variables must equal the relation's column count, or relationTypes
    // throws.
    val types = relationTypes(stmt.relationName, stmt.variables.size)
    // Binds each rule variable to its column type in order: columns (Statement, Variable) and
    // names [$0, $1] give $0 to Statement and $1 to Variable.
    val scope = stmt.variables.zip(types).associate { (name, type) -> name to Variable(name, type) }
    val names = stmt.variables.toTypedArray()
    var expr = expression(stmt.expression, scope)
    if (stmt.unite) {
      // The target atom uses the same variable names as the rule, so its tuples line up column by
      // column with the rule's result.
      expr = RelExprBinary(RelExprBinary.OR, RelExprVar(stmt.relationName, names, ctx), expr, ctx)
    }
    return StmtRelAssign(stmt.relationName, names, expr, ctx)
  }

  private fun relationTypes(relation: String, arity: Int): List<String> {
    val types = varManager.getRelation(relation).map { it.name }
    // For a two-column relation used with three arguments the message reads "Relation R has 2
    // columns, not 3".
    if (types.size != arity) throw RmlParseException("Relation $relation has ${types.size} columns, not $arity")
    return types
  }

  /**
   * Every translated subexpression returns through here, so the disableSemiNaive mark at the end
   * reaches each one.
   */
  private fun expression(expr: RmlRelationExpression, scope: Map<String, Variable>): RelExpr {
    val result = when (expr) {
      is RmlAtomicExpr -> atom(expr, scope)
      is RmlBinaryExpr -> binary(expr, scope)
      is RmlUnaryExpr -> RelExprUnary(RelExprUnary.NOT, expression(expr.expression, scope), ctx)
      is RmlQuantifyExpr -> quantify(expr, scope)
      is RmlIfExpr -> when (val condition = expr.condition) {
        is RmlCondition.BooleanCondition ->
          RelExprIf(condition(condition.expr), expression(expr.trueBranch, scope), expression(expr.falseBranch, scope), ctx)
        is RmlCondition.RelationCondition ->
          RelExprIf(expression(condition.expr, scope), expression(expr.trueBranch, scope), expression(expr.falseBranch, scope), ctx)
      }
      is RmlDisableSemiNaiveExpr -> {
        val saved = disableSemiNaive
        // The old value is saved and put back after the inner expression, so nested wrappers leave
        // the flag as it was around them.
        disableSemiNaive = true
        expression(expr.expression, scope).also { disableSemiNaive = saved }
      }
      is RmlVariableComparisonExpr -> comparison(expr, scope)
      is RmlVariableEquivalenceExpr ->
        RelExprVarEquivalence(variable(expr.variable, scope).name, expression(expr.expression, scope), ctx)
      is RmlOrderExpr -> {
        // The relations the ordering starts from are marked used before the node is built.
        expr.startingFromRelation.forEach { varManager.markUsed(it) }
        RelExprOrder(expression(expr.expression, scope), variable(expr.attr, scope).name, expr.startingFromRelation, expr.max, ctx)
      }
      is RmlPredefinedPredicateExpr ->
        RelExprPredefinedPredicate(expr.predicate, expr.arguments.map { variable(it, scope).name }.toTypedArray(), ctx)
    }
    // Only the node returned from this call is marked; helper nodes that atom builds around its
    // result are marked through that outermost node alone.
    if (disableSemiNaive) result.isDisableSemiNaive = true
    return result
  }

  /**
   * a AND NOT b becomes the single subtraction node.
   */
  private fun binary(expr: RmlBinaryExpr, scope: Map<String, Variable>): RelExpr {
    val right = expr.right
    // Only a NOT on the right side merges: A(x) AND NOT B(x) becomes AND_NOT(A(x), B(x)), while
    // NOT A(x) AND B(x) stays an AND over a NOT node.
    if (expr.op == RmlBinaryExpr.RelationBinOp.AND && right is RmlUnaryExpr) {
      return RelExprBinary(RelExprBinary.AND_NOT, expression(expr.left, scope), expression(right.expression, scope), ctx)
    }
    // This when covers every RelationBinOp, so a new operator there fails to compile until it is
    // mapped here.
    val opCode = when (expr.op) {
      RmlBinaryExpr.RelationBinOp.OR -> RelExprBinary.OR
      RmlBinaryExpr.RelationBinOp.AND -> RelExprBinary.AND
      RmlBinaryExpr.RelationBinOp.IMPLICATE -> RelExprBinary.IMPLICATE
    }
    return RelExprBinary(opCode, expression(expr.left, scope), expression(right, scope), ctx)
  }

  /**
   * One node per quantified variable, the first one outermost.
   */
  private fun quantify(expr: RmlQuantifyExpr, scope: Map<String, Variable>): RelExpr {
    // EXIST gives EXISTS; every other quantifier type gives FORALL.
    val opCode = if (expr.quantifierType == RmlQuantifyExpr.QuantifierType.EXIST) RelExprQuantify.EXISTS else RelExprQuantify.FORALL
    var inner = scope
    // Each quantifier is bound against the scope as extended by the earlier ones, so with x
    // already bound, exists (x, y) renames x to x'0 and keeps y.
    val bound = expr.quantifiers.map { quantifier ->
      bind(quantifier.name, quantifier.domainTypeName, inner).also { inner = inner + (quantifier.name to it) }
    }
    // foldRight nests the nodes so that the first quantifier is outermost: [a, b] gives Q a. Q b.
    // body, and the body sees all of them in its scope.
    return bound.foldRight(expression(expr.expression, inner)) { v, operand -> RelExprQuantify(opCode, v.name, v.type, operand, ctx) }
  }

  private fun bind(name: String, type: String, scope: Map<String, Variable>): Variable =
    Variable(if (scope.values.any { it.name == name }) fresh(name) else name, type)

  /**
   * Appends an apostrophe and the counter: fresh("x") with the counter at 2 gives x'2.
   */
  private fun fresh(name: String) = "$name'${freshCounter++}"

  /**
   * Variables go by their names; a constant, underscore or regexp is written in place. A variable
   * repeated in the atom, or a computed value, is bound to a fresh variable under an exist and
   * compared with it.
   */
  private fun atom(expr: RmlAtomicExpr, scope: Map<String, Variable>): RelExpr {
    val types = relationTypes(expr.relationName, expr.arguments.size)
    // values and flags run parallel, one entry per column of the atom.
    val values = mutableListOf<String>()
    val flags = mutableListOf<Int>()
    // Fresh variables introduced for this atom, each with the constraint that ties it to the value
    // it replaces.
    val extra = mutableListOf<Pair<Variable, RelExpr>>()
    for ((arg, type) in expr.arguments.zip(types)) {
      val value = when (arg) {
        is AttributeVar -> variable(arg, scope).name
        is ConstValue -> arg.value
        is Underscore -> "_"
        is RegexpValue -> arg.regexp
        is CustomFunction, is CurRMLIteration -> null
      }
      // && binds tighter than ||, so the first clause means a variable not yet used in this atom;
      // a repeated variable and any computed value take the else branch, and only those give null,
      // so value!! cannot fail here.
      if (arg is AttributeVar && value !in values || arg is ConstValue || arg is Underscore || arg is RegexpValue) {
        values.add(value!!)
        flags.add(when (arg) {
          is ConstValue -> RelExprVar.ATTRIBUTE
          is Underscore -> RelExprVar.UNDERSCORE
          is RegexpValue -> RelExprVar.REGEXP
          else -> RelExprVar.DOMAIN
        })
      } else {
        // Repeated variables are renamed from their own name, computed values from v. R(x, x)
        // gives values [x, x'0], the constraint x == x'0 and the result exists x'0. (R(x, x'0) AND
        // x == x'0).
        val v = Variable(fresh(value ?: "v"), type)
        values.add(v.name)
        flags.add(RelExprVar.DOMAIN)
        extra.add(v to if (value != null) RelExprComparison(value, v.name, RelExprSingleAttribute.BinOp.EQ, false, ctx)
                       else compareWithValue(v.name, AttributeBinOp.EQ, arg, false))
      }
    }
    var result: RelExpr = RelExprVar(expr.relationName, values.toTypedArray(), flags.toIntArray(), ctx)
    // Constraints are joined by AND in column order, left to right.
    for ((_, constraint) in extra) result = RelExprBinary(RelExprBinary.AND, result, constraint, ctx)
    // Reversed so that the first fresh variable ends up as the outermost exists.
    for ((v, _) in extra.reversed()) result = RelExprQuantify(RelExprQuantify.EXISTS, v.name, v.type, result, ctx)
    return result
  }

  /**
   * The variable goes on the left: const < x is read as x > const. The operator is fixed, or given
   * by a constant or variable of the Property domain ("==", "<", …).
   */
  private fun comparison(expr: RmlVariableComparisonExpr, scope: Map<String, Variable>): RelExpr {
    var left = expr.left
    var right = expr.right
    // op stays null when the operator is a variable: a non-constant relationalOp. A constant
    // operator is matched against each AttributeBinOp's toString text, and no match throws
    // RmlParseException.
    var op = when (val relationalOp = expr.relationalOp) {
      null -> expr.eqOp
      is ConstValue -> AttributeBinOp.entries.firstOrNull { it.toString() == relationalOp.value }
                       ?: throw RmlParseException("Unknown comparison ${relationalOp.value}")
      else -> null
    }
    if (left !is AttributeVar && right is AttributeVar) {
      // Swaps the two sides and mirrors a known operator: ConstValue 3 < x becomes x > 3.
      left = right.also { right = left }
      op = op?.mirror()
    }
    // If neither side is a variable, left is still not one, and variable() throws here.
    val leftName = variable(left, scope).name
    if (op == null) {
      // The operator variable must be bound in scope; any other argument in relationalOp makes
      // variable() throw.
      return RelExprComparison(leftName, variable(right, scope).name, variable(expr.relationalOp!!, scope).name, expr.negation, ctx)
    }
    if (right is AttributeVar) {
      // Both sides are variables, so the two attributes are compared directly.
      return RelExprComparison(leftName, variable(right, scope).name, binOp(op), expr.negation, ctx)
    }
    // The right side is a constant, a computed value or a regexp.
    return compareWithValue(leftName, op, right, expr.negation)
  }

  private fun compareWithValue(variable: String, op: AttributeBinOp, value: RelationArgument, negation: Boolean): RelExpr = when (value) {
    is ConstValue -> RelExprSingleAttribute(variable, binOp(op), value.value, negation, ctx)
    is CustomFunction -> {
      // The relation the function reads is marked used; the function itself runs only when the
      // expression is evaluated.
      varManager.markUsed(value.relationName)
      RelExprSingleAttribute(variable, binOp(op), value.relationName, value.function, negation, ctx)
    }
    is CurRMLIteration -> RelExprSingleAttribute(variable, binOp(op), negation, ctx)
    is RegexpValue -> when (op) {
      AttributeBinOp.EQ -> RelExprAttributeRegexp(variable, value.regexp, negation, ctx)
      // != is expressed by inverting the negation flag: x != regexp becomes a negated regexp
      // match, and a negated != becomes an ordinary match.
      AttributeBinOp.NEQ -> RelExprAttributeRegexp(variable, value.regexp, !negation, ctx)
      else -> throw RmlParseException("A regexp can only be matched with == or !=: $variable $op $value")
    }
    is AttributeVar, is Underscore -> throw RmlParseException("Cannot compare $variable with $value")
  }

  /**
   * Swaps the direction of ordering operators for the side swap in comparison; EQ and NEQ read the
   * same both ways and are returned unchanged.
   */
  private fun AttributeBinOp.mirror(): AttributeBinOp = when (this) {
    AttributeBinOp.LT -> AttributeBinOp.GT
    AttributeBinOp.GT -> AttributeBinOp.LT
    AttributeBinOp.LTEQ -> AttributeBinOp.GTEQ
    AttributeBinOp.GTEQ -> AttributeBinOp.LTEQ
    else -> this
  }

  /**
   * Maps by constant name, so both enums must share names; valueOf throws IllegalArgumentException
   * for a name BinOp lacks.
   */
  private fun binOp(op: AttributeBinOp) = RelExprSingleAttribute.BinOp.valueOf(op.name)

  private fun variable(arg: RelationArgument, scope: Map<String, Variable>): Variable =
    (arg as? AttributeVar)?.let { scope[it.name] } ?: throw RmlParseException("$arg is not a variable bound here")

  private fun condition(expr: RmlBooleanExpression): Expr = when (expr) {
    is RmlBooleanVar -> {
      // A variable read as a condition is registered just as one that is assigned.
      varManager.addVariable(expr.name)
      Expr.Var(expr.name)
    }
    is RmlRelationComparisonExpr -> {
      varManager.markUsed(expr.leftRelName)
      varManager.markUsed(expr.rightRelName)
      // NEQ becomes Not(RelationsEqual); EQ uses the equality node as it is.
      negateIf(expr.type == ComparisonBinOp.NEQ, Expr.RelationsEqual(expr.leftRelName, expr.rightRelName))
    }
    is RmlRelationComparisonWithConstExpr -> {
      varManager.markUsed(expr.relName)
      // Negates exactly when the constant equals whether the operator is NEQ: == true and != false
      // test non-empty, while == false and != true become Not(RelationNotEmpty).
      negateIf(expr.constant == (expr.type == ComparisonBinOp.NEQ), Expr.RelationNotEmpty(expr.relName))
    }
  }

  private fun negateIf(negate: Boolean, expr: Expr): Expr = if (negate) Expr.Not(expr) else expr
}
