/*
 * Visits statements and records, for each relation assignment, print bundle and quantify
 * expression, which columns of relation variables share a domain type with each named domain. Each
 * start callback opens a fresh map from domain or quantifier name to a constraint list. visitVar
 * appends to those lists, so it relies on a start callback having created the map. The end
 * callbacks copy the lists into arrays keyed by the statement or bundle. Quantify lists are stored
 * by reference and keep growing while later variables are visited. The getters return null for
 * nodes that were never visited.
 */
package com.intellij.rml.dfa.scripts.rml;

import com.intellij.rml.dfa.domains.DomainType;
import com.intellij.rml.dfa.scripts.rml.ast.RelExprQuantify;
import com.intellij.rml.dfa.scripts.rml.ast.RelExprVar;
import com.intellij.rml.dfa.scripts.rml.ast.StmtPrint;
import com.intellij.rml.dfa.scripts.rml.ast.StmtRelAssign;
import com.intellij.rml.dfa.scripts.rml.ast.StmtVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DomainConstraintCollector extends StmtVisitor {
  /**
   * Replaced at every assignment or print start; quantifiers add their own entries to the current
   * map.
   */
  private Map<String,List<DomainConstraint>> constraintsMap;
  private final Map<StmtRelAssign, DomainConstraint[][]> assignConstraints = new HashMap<>();
  private final Map<RelExprQuantify, List<DomainConstraint>> quantifyConstraints = new HashMap<>();
  private final Map<StmtPrint.RelationPrintBundle, DomainConstraint[][]> printConstraints = new HashMap<>();

  private final RuntimeVariablesManager variablesManager;

  public DomainConstraintCollector(RuntimeVariablesManager variablesManager) {
    this.variablesManager = variablesManager;
  }

  public DomainConstraint[][] getAssignConstraints(StmtRelAssign stmt) {
    return assignConstraints.get(stmt);
  }

  public List<DomainConstraint> getQuantifyConstraints(RelExprQuantify expr) {
    return quantifyConstraints.get(expr);
  }

  public DomainConstraint[][] getPrintConstraints(StmtPrint.RelationPrintBundle bundle) {
    return printConstraints.get(bundle);
  }

  @Override
  public boolean visitRelAssignStart(final StmtRelAssign stmt) {
    final String[] domainNames = stmt.getDomainNames();
    constraintsMap = new HashMap<>();
    // One list per target domain name. If a name repeats, the later list replaces the earlier one
    // in the map, and both positions read that same list at the end.
    final List<DomainConstraint>[] vectors = new ArrayList[domainNames.length];
    for (int i = 0; i < vectors.length; i++) {
      vectors[i] = new ArrayList<>();
      constraintsMap.put(domainNames[i], vectors[i]);
    }
    return true;
  }

  @Override
  public void visitRelAssignEnd(final StmtRelAssign stmt) {
    final String[] domainNames = stmt.getDomainNames();
    final DomainConstraint[][] constraints = new DomainConstraint[domainNames.length][];
    for (int i = 0; i < constraints.length; i++) {
      constraints[i] = constraintsMap.get(domainNames[i]).toArray(DomainConstraint.EMPTY_ARRAY);
    }
    assignConstraints.put(stmt, constraints);
  }

  @Override
  public boolean visitPrintStart(final StmtPrint stmt) {
    constraintsMap = new HashMap<>();
    for (Object printValue : stmt.getPrintValues()) {
      if (printValue instanceof StmtPrint.RelationPrintBundle bundle) {
        // The arrays are sized here and their slots are filled in visitPrintEnd from the lists
        // registered below.
        printConstraints.put(bundle, new DomainConstraint[bundle.domainNames.size()][]);
        final List<DomainConstraint>[] vectors = new ArrayList[bundle.domainNames.size()];
        for (int j = 0; j < vectors.length; j++) {
          vectors[j] = new ArrayList<>();
          constraintsMap.put(bundle.domainNames.get(j), vectors[j]);
        }
      }
    }
    return true;
  }

  @Override
  public void visitPrintEnd(final StmtPrint stmt) {
    for (Object printValue : stmt.getPrintValues()) {
      if (printValue instanceof StmtPrint.RelationPrintBundle bundle) {
        for (int j = 0; j < bundle.domainNames.size(); j++) {
          printConstraints.get(bundle)[j] = constraintsMap.get(bundle.domainNames.get(j)).toArray(DomainConstraint.EMPTY_ARRAY);
        }
      }
    }
  }

  @Override
  public boolean visitQuantifyStart(RelExprQuantify expr) {
    final List<DomainConstraint> myConstraints = new ArrayList<>();
    // Registers the quantifier name in the current map, so variables that mention it collect
    // constraints for this expression.
    constraintsMap.put(expr.getQuantifier(), myConstraints);
    quantifyConstraints.put(expr, myConstraints);
    return true;
  }

  @Override
  public void visitVar(RelExprVar expr) {
    // Only DOMAIN columns open a search. Columns of the same type that are DOMAIN or UNDERSCORE
    // are each recorded against that domain, including the column itself.
    for (int i = 0; i < expr.getValuesCnt(); i++) {
      if (expr.getFlag(i) == RelExprVar.DOMAIN) {
        final DomainType type = variablesManager.getRelationDomainTypes(expr.getRelName())[i];
        final List<DomainConstraint> vector = constraintsMap.get(expr.getValue(i));
        for (int j = 0; j < expr.getValuesCnt(); j++) {
          // Example: for R typed (T1, T2, T1) used as R(x, y, _), the list for x receives columns
          // 0 and 2 but not 1. Types are compared by reference.
          if ((expr.getFlag(j) == RelExprVar.DOMAIN || expr.getFlag(j) == RelExprVar.UNDERSCORE) &&
              variablesManager.getRelationDomainTypes(expr.getRelName())[j] == type) {
            vector.add(new DomainConstraint(expr, j));
          }
        }
      }
    }
  }
}
