/*
 * Walks an RML relation expression as a visitor and records, in order, the debug steps that
 * explain why the current variable binding satisfies the expression, or fails it. Binary, if,
 * quantifier and equivalence nodes interpret candidate subexpressions and descend only into the
 * part that accounts for the result. Leaf nodes add tuple, attribute or failure inputs. Three
 * pieces of state are shared across the walk: negationMode, which evaluateNegation flips around a
 * subexpression, and filter with its saved copies on filters, which quantifier start and end push
 * and pop as a pair.
 */
package com.intellij.rml.dfa.scripts.rml

import com.intellij.openapi.util.Ref
import com.intellij.rml.dfa.RMLInstancesProvider
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.relations.IRelation
import com.intellij.rml.dfa.relations.RelationSignature
import com.intellij.rml.dfa.scripts.rml.ast.Context
import com.intellij.rml.dfa.scripts.rml.ast.RelExpr
import com.intellij.rml.dfa.scripts.rml.ast.RelExprBinary
import com.intellij.rml.dfa.scripts.rml.ast.RelExprIf
import com.intellij.rml.dfa.scripts.rml.ast.RelExprQuantify
import com.intellij.rml.dfa.scripts.rml.ast.RelExprSingleAttribute
import com.intellij.rml.dfa.scripts.rml.ast.RelExprUnary
import com.intellij.rml.dfa.scripts.rml.ast.RelExprVar
import com.intellij.rml.dfa.scripts.rml.ast.RelExprVarEquivalence
import com.intellij.rml.dfa.scripts.rml.ast.RelExprVisitor
import com.intellij.rml.dfa.scripts.rml.dsl.ast.convert
import com.intellij.rml.dfa.ui.DummyThreadCallback
import com.intellij.rml.dfa.visitors.Visitor
import java.util.Stack

/**
 * Start methods that return false have already handled their children themselves.
 */
internal class RMLReverseDebugger(
  val function: Attribute?,
  val functionWasChanged: Boolean,
  val provider: RMLInstancesProvider,
  val domainsPool: DomainsPool,
  val variablesManager: RuntimeVariablesManager
) : RelExprVisitor() {
  /**
   * A no-op callback handed to every relation operation.
   */
  val cancellation = DummyThreadCallback()

  /**
   * Debug steps collected in the order the walk reaches the leaves.
   */
  val inputs = mutableListOf<DebugStepInput>()

  /**
   * The binding being explained. It is narrowed as quantified variables get fixed values and
   * restored from filters when each quantifier ends.
   */
  var filter = provider.relationsManager.makeEmptyRelation(arrayOf(), true)
  val filters = Stack<IRelation>()

  /**
   * True inside an odd number of negations: results are complemented, and leaves describe tuples
   * that must be absent.
   */
  var negationMode = false

  /**
   * A non-empty result means expr can account for the current binding under the current mode.
   * Callers only test it for emptiness or select witnesses from it.
   */
  fun interpret(expr: RelExpr): IRelation {
    val result = expr.interpret(
      provider.relationsManager, variablesManager, cancellation,
      domainsPool, provider.uiInstancesProvider, provider.symbolTable, null
    )
    return (if (negationMode) {
      result.complement(cancellation)
    } else {
      result
    }).unsafeIntersect(filter, cancellation)
  }

  /**
   * Only OR, AND and AND_NOT are explained; any other operator is not descended into. The test is
   * true for AND or AND_NOT outside negation mode and for OR inside it; then both operands are
   * walked, the right one of AND_NOT negated.
   */
  override fun visitBinaryStart(expr: RelExprBinary): Boolean {
    if (expr.opCode != RelExprBinary.AND &&
        expr.opCode != RelExprBinary.OR &&
        expr.opCode != RelExprBinary.AND_NOT) return false

    if ((expr.opCode != RelExprBinary.OR) == !negationMode) {
      if (expr.opCode != RelExprBinary.AND_NOT) return true
      expr.left.accept(this)
      evaluateNegation(expr.right)
      return false
    }

    // Otherwise one operand is enough to explain the result. The left one is used if it yields
    // tuples under the current mode and filter; if not, the right one is used, negated for
    // AND_NOT.
    if (interpret(expr.left).isEmpty) {
      if (expr.opCode == RelExprBinary.AND_NOT) {
        evaluateNegation(expr.right)
      }
      else {
        expr.right.accept(this)
      }
    }
    else {
      expr.left.accept(this)
    }

    return false
  }

  /**
   * The condition is tested with negation off, so the branch taken is the one real evaluation
   * takes. The condition is explained as true or, negated, as false, and then the taken branch is
   * walked under the saved mode. Without a condition nothing is explained.
   */
  override fun visitIfStart(expr: RelExprIf): Boolean {
    if (expr.ifRelExpr != null) {
      val negationSave = negationMode
      negationMode = false
      if (!interpret(expr.ifRelExpr).isEmpty) {
        expr.ifRelExpr.accept(this)
        negationMode = negationSave
        expr.thenBranch.accept(this)
      } else {
        evaluateNegation(expr.ifRelExpr)
        negationMode = negationSave
        expr.elseBranch.accept(this)
      }
    }
    return false
  }

  /**
   * Only NOT is explained; other unary operators are skipped.
   */
  override fun visitUnaryStart(expr: RelExprUnary): Boolean {
    if (expr.opCode == RelExprUnary.NOT) {
      evaluateNegation(expr.operand)
    }
    return false
  }

  private fun evaluateNegation(expr: RelExpr) {
    // Flipping before and after restores the mode, so nested negations cancel out.
    negationMode = !negationMode
    expr.accept(this)
    negationMode = !negationMode
  }

  override fun visitVar(expr: RelExprVar) {
    if (negationMode) {
      // The missing fact becomes a tuple. A domain variable is shown as the value filter binds it
      // to, or as "*" when filter has no such domain.
      val tuple = DFATuple(
        expr.relName,
        function,
        expr.values.indices.map {
          when (expr.flags[it]) {
            RelExprVar.DOMAIN -> {
              // get variable domain
              val domain = variablesManager.getDomain(expr.values[it])
              // find what attribute this domain is bound to
              if (filter.domains.contains(domain)) {
                val domRelation = filter.select(domain, cancellation)
                domRelation.getAttributes(provider.symbolTable)[0][0]
              } else {
                Attribute("*")
              }
            }
            RelExprVar.ATTRIBUTE, RelExprVar.REGEXP -> Attribute(expr.values[it]) // constOrHole
            RelExprVar.UNDERSCORE -> Attribute("*") // any
            else -> Attribute("")
          }
        }
      )
      inputs.add(DebugStepTupleInput(false, true, tuple, null, functionWasChanged))
      return
    }

    // Positive case: find a concrete tuple of the relation that matches the binding.
    val domains = variablesManager.getRelationDomains(expr.relName)
    val usedDomains = (
        domains +
        filter.domains +
        expr.values.indices
          .filter { expr.flags[it] == RelExprVar.DOMAIN }
          .map { variablesManager.getDomain(expr.values[it]) })
      .toMutableSet()
    val nonVariablePositions = expr.values.indices.filter { expr.flags[it] != RelExprVar.DOMAIN }
    // Each constant, regexp or underscore position gets a temporary domain named relName plus its
    // index. It is the first domain of the position's type not yet used, so it cannot clash with
    // bound variables. Example: with D0 already used, a constant at position 1 gets D1, stored as
    // "rel1".
    for (i in nonVariablePositions) {
      val domainType = domains[i].type
      val newDomain = (0 until domainType.domainsCount)
        .map(domainType::getDomain)
        .firstOrNull { !usedDomains.contains(it) }
      variablesManager.storeDomain(expr.relName + i, newDomain)
      usedDomains.add(newDomain)
    }

    val relation = expr.applyParameters(provider.relationsManager, variablesManager, cancellation, provider.symbolTable, false)
    var varFilter = filter
    // Filter domains the relation lacks are projected out, so the intersection only constrains
    // shared domains.
    for (domain in (filter.domains.filter { !relation.domains.contains(it) })) {
      varFilter = varFilter.exists(domain, cancellation)
    }
    // The temporary names are only needed by applyParameters and are dropped right after.
    for (i in expr.values.indices) {
      variablesManager.removeDomain(expr.relName + i)
    }
    val tuples = relation.unsafeIntersect(varFilter, cancellation).getAttributes(provider.symbolTable)
    if (tuples.isNotEmpty()) {
      val isVisitor = provider.factory.hypotheticRepository.getRelationProducer(expr.relName) is Visitor<*, *>
      // Only the first matching tuple is reported. Its producer being a Visitor is passed along as
      // a flag.
      inputs.add(DebugStepTupleInput(isVisitor, false, DFATuple(expr.relName, function, tuples[0].toList()), RelationSignature(expr.relName, relation.domainTypes), functionWasChanged))
    }
    else {
      inputs.add(DebugStepFailedInput(expr.toShortString()))
    }
  }

  override fun visitQuantifyStart(expr: RelExprQuantify): Boolean {
    val quantifiers = mutableListOf<String>()
    val operand = expr.getQuantifyOperand(quantifiers)
    // Under negation no witness is searched for; the whole quantifier becomes a single negation
    // step.
    if (negationMode) {
      inputs.add(DebugStepNegationInput(expr))
      return false
    }
    if (operand != null) {
      filters.add(filter)
      // FORALL reaches here as AND of the implication's two sides. When the antecedent has no
      // tuples, the negated antecedent alone explains the result.
      if (expr.opCode == RelExprQuantify.FORALL) {
        if (interpret((operand as RelExprBinary).left).isEmpty) {
          evaluateNegation(operand.left)
          return false
        }
      }
      // Each quantifier is fixed to the first value the body allows. This narrows filter for later
      // quantifiers and for the walk of the body.
      for (quantifier in quantifiers) {
        val domain = variablesManager.getDomain(quantifier)
        val tuples = interpret(operand).select(domain, cancellation).allTuples
        if (tuples.isNotEmpty()) {
          filter = filter.unsafeIntersect(provider.relationsManager.makeSingleTuple(domain, tuples[0][0]), cancellation)
        }
        else {
          inputs.add(DebugStepFailedInput(expr.toShortString()))
        }
      }
      operand.accept(this)
    }
    return false
  }

  override fun visitQuantifyEnd(expr: RelExprQuantify) {
    val quantifiers = mutableListOf<String>()
    // These conditions match the ones used for the push, so push and pop stay paired. Calling
    // getQuantifyOperand again re-stores the domains before they are removed.
    if (expr.getQuantifyOperand(quantifiers) != null && !negationMode) {
      for (quantifier in quantifiers) {
        variablesManager.removeDomain(quantifier)
      }
      filter = filters.pop()
    }
  }

  /**
   * Chains of the same quantifier are flattened. For example, FORALL x FORALL y body collects [x,
   * y] and returns the body. Each quantifier's domain is stored under its name on the way.
   */
  private fun RelExprQuantify.getQuantifyOperand(quantifiers: MutableList<String>): RelExpr? {
    val domain = domainsPool.getDomain(this, quantifier)
    variablesManager.storeDomain(quantifier, domain)
    quantifiers.add(quantifier)
    val operand = this.operand
    if (operand is RelExprQuantify && operand.opCode == this.opCode) {
      return operand.getQuantifyOperand(quantifiers)
    }
    // EXISTS keeps its body. Otherwise only an IMPLICATE body is accepted, rebuilt as AND with the
    // same operands and node id; anything else gives null.
    return when {
      this.opCode == RelExprQuantify.EXISTS -> this.operand
      operand is RelExprBinary && operand.opCode == RelExprBinary.IMPLICATE ->
        RelExprBinary(RelExprBinary.AND, operand.left, operand.right, Context(Ref.create(operand.astNodeId)))
      else -> null
    }
  }

  /**
   * The expression is explained only when the domain is bound to "0" or "1". Outside negation, "0"
   * walks relExpr negated and "1" lets the base visitor walk it. Under negation the roles swap,
   * and any other value is skipped.
   */
  override fun visitEquivalenceStart(expr: RelExprVarEquivalence): Boolean {
    val domain = variablesManager.getDomain(expr.domain)
    val domRelation = filter.select(domain, cancellation)
    val value = domRelation.getAttributes(provider.symbolTable)[0][0].key
    if (value == "0" || value == "1") {
      if ((value == "0") == !negationMode) {
        evaluateNegation(expr.relExpr)
        return false
      }
      return true
    }
    return false
  }

  /**
   * The first value of the domain is reported against the attribute. The operator is reversed when
   * exactly one of negationMode and the expression's own negation holds.
   */
  override fun visitSingleAttribute(expr: RelExprSingleAttribute) {
    val domain = variablesManager.getDomain(expr.domain)
    val domRelation = interpret(expr).select(domain, cancellation)
    val value = domRelation.getAttributes(provider.symbolTable)[0][0]
    val attributeOp = expr.binOp.convert()
    inputs.add(DebugStepAttributeInput(
      value.toString(),
      expr.attribute,
      if (negationMode xor expr.isNegation) attributeOp.reverse() else attributeOp))
  }
}
