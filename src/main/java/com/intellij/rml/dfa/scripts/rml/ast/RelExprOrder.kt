/*
 * A relation expression that evaluates its sub-expression and numbers the resulting tuples into
 * the domain registered under name, by calling addOrder. The numbering offset is the total tuple
 * count of the relations named in startingFromRelation, so a new order continues after them. The
 * value of max is passed to addOrder unchanged.
 */
package com.intellij.rml.dfa.scripts.rml.ast

import com.intellij.rml.dfa.Cancellation
import com.intellij.rml.dfa.domains.Domain
import com.intellij.rml.dfa.relations.IRelation
import com.intellij.rml.dfa.relations.IRelationsManager
import com.intellij.rml.dfa.scripts.rml.DomainsPool
import com.intellij.rml.dfa.scripts.rml.RuntimeVariablesManager
import com.intellij.rml.dfa.scripts.rml.profiler.RmlProfileManager
import com.intellij.rml.dfa.symtable.SymbolTable
import com.intellij.rml.dfa.ui.UIInstancesProvider

class RelExprOrder(
  val subExpr: RelExpr,
  val name: String,
  private val startingFromRelation: List<String>,
  private val max: Int,
  context: Context
) : RelExpr(context, subExpr) {
  override fun toLongString(): String = "RelExprOrder{name=$name}"

  /**
   * The sub-expression is visited before this node, so visitors see children first.
   */
  override fun accept(visitor: RelExprVisitor) {
    subExpr.accept(visitor)
    visitor.visitOrder(this)
  }

  override fun transform(transformer: RelExprTransformer): RelExpr? =
    transformer.transformOrder(this)

  /**
   * Only the order domain is reported, not the sub-expression's domains.
   */
  override fun getDomains(variablesManager: RuntimeVariablesManager, domainsPool: DomainsPool): Array<out Domain> =
    arrayOf(variablesManager.getDomain(name))

  override fun interpret(relationsManager: IRelationsManager?,
                         variablesManager: RuntimeVariablesManager,
                         cancellation: Cancellation,
                         domainsPool: DomainsPool?,
                         uiInstancesProvider: UIInstancesProvider?,
                         symbolTable: SymbolTable?,
                         profileManager: RmlProfileManager?
  ): IRelation {
    val subResult = subExpr.interpret(relationsManager, variablesManager, cancellation, domainsPool, uiInstancesProvider, symbolTable, profileManager)
    // numbering starts after the tuples of all the given relations
    val startingFrom = startingFromRelation.sumOf {
      variablesManager.getRelation(it, cancellation).numOfTuples.toInt()
    }
    val result = subResult.addOrder(variablesManager.getDomain(name), startingFrom, max, cancellation)
    // The sub-result is killed once addOrder has built the result, so it must not be used
    // afterwards.
    subResult.kill()
    // addOrder returns a nullable relation, and a null here throws NullPointerException.
    return result!!
  }
}
