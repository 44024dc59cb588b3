/*
 * Points at one column of a relation variable expression by storing the expression and a column
 * index. Domain lookup and naming are delegated to that expression at that index, so the actual
 * domain is resolved at run time through the supplied RuntimeVariablesManager.
 */
package com.intellij.rml.dfa.scripts.rml;

import com.intellij.rml.dfa.domains.Domain;
import com.intellij.rml.dfa.scripts.rml.ast.RelExprVar;

public class DomainConstraint implements PrettyPrintable {
  public static final DomainConstraint[] EMPTY_ARRAY = new DomainConstraint[0];
  public static final DomainConstraint[][] EMPTY_ARRAY_2D = new DomainConstraint[0][];

  private final RelExprVar relation;
  /**
   * Column position inside the relation expression's values, as chosen by
   * DomainConstraintCollector.visitVar.
   */
  private final int index;

  public DomainConstraint(RelExprVar relation, int index) {
    this.relation = relation;
    this.index = index;
  }

  public Domain getDomain(RuntimeVariablesManager variablesManager) {
    return relation.getDomain(variablesManager, index);
  }

  public String getDomainName() {
    return relation.getDomainName(index);
  }

  @Override
  public String toLongString() {
    return "DomainConstraint{" +
           "relation=" + relation.toLongString() +
           ", index=" + index +
           '}';
  }
}
