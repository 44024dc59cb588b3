package com.intellij.rml.dfa.scripts.rml

import com.intellij.rml.dfa.domains.Domain
import com.intellij.rml.dfa.domains.DomainType
import com.intellij.rml.dfa.scripts.rml.ast.QueryNode
import com.intellij.rml.dfa.scripts.rml.ast.RelExpr
import com.intellij.rml.dfa.scripts.rml.ast.RelExprQuantify
import com.intellij.rml.dfa.scripts.rml.ast.RelExprVar
import com.intellij.rml.dfa.scripts.rml.ast.RelExprVisitor
import com.intellij.rml.dfa.scripts.rml.ast.Stmt
import com.intellij.rml.dfa.scripts.rml.ast.StmtIncrementalize
import com.intellij.rml.dfa.scripts.rml.ast.StmtPrint
import com.intellij.rml.dfa.scripts.rml.ast.StmtRelAssign
import com.intellij.rml.dfa.scripts.rml.ast.StmtVisitor
import com.intellij.rml.dfa.summaries.DFAInternalException
import com.intellij.rml.dfa.summaries.RmlParseException
import com.intellij.rml.dfa.ui.ThreadCallback
import java.util.IdentityHashMap

/**
 * Binds the variables of each assignment (its target columns) and of each quantifier to BDD
 * domains. The variables in scope together get distinct domains of their types; the special last
 * domain of a type is never used. Each variable takes, among the domains it may have, the one most
 * of its columns are stored in, so that few renames are needed. Stored relations lie on the domains
 * corresponding to their types (see StmtRelAssign).
 *
 * RelExprVar renames the columns of an atom with a constant, an underscore or a regexp one by one,
 * from the last to the first, so such a column's variable must not take the stored domain of an
 * earlier column of the same type.
 */
class BruteForceDomainsPool(private val profiler: DomainPoolProfiler) : DomainsPool {
  private val domains = IdentityHashMap<QueryNode, MutableMap<String, Domain>>()

  override fun getDomain(node: QueryNode, name: String): Domain =
    domains[node]?.get(name) ?: throw DFAInternalException("No domain for $name in ${node.toShortString()}")

  fun arrangeDomains(stmt: Stmt, varManager: VariablesManager, callback: ThreadCallback) {
    stmt.accept(object : StmtVisitor() {
      override fun visitRelAssignStart(stmt: StmtRelAssign): Boolean {
        callback.checkCancelled()
        profiler.profile(stmt) {
          varManager.markUsed(stmt.relName)
          val types = varManager.getRelation(stmt.relName)
          if (types.size != stmt.domainNames.size) {
            throw RmlParseException("${stmt.relName} has ${types.size} columns, assigned ${stmt.domainNames.size}: ${stmt.toShortString()}")
          }
          val stored = DomainType.getCorrespondingDomains(types)
          arrange(stmt, stmt.domainNames.toList(), types.toList(), emptyMap(), stmt.expr, varManager) { i -> stored[i] }
        }
        return false
      }

      override fun visitIncrementalizeStart(stmt: StmtIncrementalize): Boolean {
        stmt.relations.forEach(varManager::markUsed)
        return true
      }

      override fun visitPrintStart(stmt: StmtPrint): Boolean {
        for (value in stmt.printValues) {
          when (value) {
            is StmtPrint.RelationPrintBundle -> varManager.markUsed(value.relName)
            is StmtPrint.RelationCustomPrint -> varManager.markUsed(value.relName)
          }
        }
        return true
      }
    })
  }

  /**
   * Chooses the domains of the names bound at node, then goes on to the quantifiers in body.
   * targetDomain gives, for a target column, the domain it is stored in.
   */
  private fun arrange(node: QueryNode, names: List<String>, types: List<DomainType>, outer: Map<String, Domain>, body: RelExpr,
                      varManager: VariablesManager, targetDomain: (Int) -> Domain?) {
    val scope = HashMap(outer)
    val chosen = domains.getOrPut(node) { HashMap() }
    for ((i, name) in names.withIndex()) {
      val type = types[i]
      val votes = HashMap<Domain, Int>()
      targetDomain(i)?.let { votes.merge(it, 1, Int::plus) }
      val forbidden = HashSet<Domain>()
      for ((atom, position) in uses(body, name)) {
        val atomTypes = varManager.getRelation(atom.relName)
        if (atomTypes.size != atom.valuesCnt) {
          throw RmlParseException("${atom.relName} has ${atomTypes.size} columns, used with ${atom.valuesCnt}: ${atom.toShortString()}")
        }
        val atomDomains = DomainType.getCorrespondingDomains(atomTypes)
        votes.merge(atomDomains[position], 1, Int::plus)
        if (atom.flags.any { it != RelExprVar.DOMAIN }) {
          (0 until position).filter { atomTypes[it] == type }.forEach { forbidden.add(atomDomains[it]) }
        }
      }
      val taken = scope.filterKeys { it != name }.values.toSet()
      val candidates = (0 until type.domainsCount).map(type::getDomain).filter { it !in taken && it !in forbidden }
      val domain = candidates.maxWithOrNull(compareBy<Domain> { votes[it] ?: 0 }.thenByDescending { it.firstVar })
                   ?: throw RmlParseException("No free domain of type ${type.name} for $name in ${node.toShortString()}")
      chosen[name] = domain
      scope[name] = domain
    }
    body.accept(object : RelExprVisitor() {
      override fun visitQuantifyStart(expr: RelExprQuantify): Boolean {
        if (!varManager.typeManager.containDomainType(expr.quantifierType)) {
          throw RmlParseException("Unknown domain type ${expr.quantifierType} of ${expr.quantifier}")
        }
        arrange(expr, listOf(expr.quantifier), listOf(varManager.typeManager.getDomainType(expr.quantifierType)), scope,
                expr.operand, varManager) { null }
        return false
      }

      override fun visitVar(expr: RelExprVar) {
        varManager.markUsed(expr.relName)
      }
    })
  }

  /**
   * The atom columns where name is used as a variable, leaving out the quantifiers that bind the
   * name again.
   */
  private fun uses(body: RelExpr, name: String): List<Pair<RelExprVar, Int>> {
    val result = mutableListOf<Pair<RelExprVar, Int>>()
    body.accept(object : RelExprVisitor() {
      override fun visitQuantifyStart(expr: RelExprQuantify): Boolean = expr.quantifier != name

      override fun visitVar(expr: RelExprVar) {
        for (i in 0 until expr.valuesCnt) {
          if (expr.getFlag(i) == RelExprVar.DOMAIN && expr.getValue(i) == name) result.add(expr to i)
        }
      }
    })
    return result
  }
}
