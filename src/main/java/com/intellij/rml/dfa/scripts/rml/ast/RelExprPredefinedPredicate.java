/*
 * Builds one of a fixed set of relations over the variables named as arguments, resolving each
 * name to its currently bound domain. TRUE is every tuple of attribute codes that exist, FALSE is
 * empty, and BINARY_EXPANSION comes from the relations manager over the first two columns. The
 * result is computed anew on each call and is not cached.
 */
package com.intellij.rml.dfa.scripts.rml.ast;

import com.intellij.rml.dfa.Cancellation;
import com.intellij.rml.dfa.domains.Domain;
import com.intellij.rml.dfa.relations.IRelation;
import com.intellij.rml.dfa.relations.IRelationsManager;
import com.intellij.rml.dfa.scripts.rml.DomainsPool;
import com.intellij.rml.dfa.scripts.rml.RuntimeVariablesManager;
import com.intellij.rml.dfa.scripts.rml.profiler.ProfilePoint;
import com.intellij.rml.dfa.scripts.rml.profiler.RmlProfileManager;
import com.intellij.rml.dfa.scripts.rml.profiler.RmlProfileManagerKt;
import com.intellij.rml.dfa.symtable.SymbolTable;
import com.intellij.rml.dfa.ui.UIInstancesProvider;

import java.util.Arrays;

/**
 * A relation given by name over the argument variables: TRUE holds every tuple of valid values,
 * FALSE none, BINARY_EXPANSION(mask, bit) the pairs where bit number bit of mask is set.
 */
public class RelExprPredefinedPredicate extends RelExpr {
  public enum Predicates { TRUE, FALSE, BINARY_EXPANSION }

  private final Predicates predicate;
  /**
   * Argument variable names in order. The order fixes the column order and, for BINARY_EXPANSION,
   * which variable is the mask and which is the bit.
   */
  private final String[] domainNames;

  public RelExprPredefinedPredicate(Predicates predicate, String[] domainNames, Context ctx) {
    super(ctx);
    this.predicate = predicate;
    this.domainNames = domainNames;
  }

  public Predicates getPredicate() {
    return predicate;
  }

  public String[] getDomainNames() {
    return domainNames;
  }

  @Override
  public void accept(RelExprVisitor visitor) {
    visitor.visitPredefined(this);
  }

  @Override
  public RelExpr transform(RelExprTransformer transformer) {
    return transformer.transformPredefined(this);
  }

  @Override
  public Domain[] getDomains(RuntimeVariablesManager varManager, DomainsPool domainsPool) {
    return Arrays.stream(domainNames).map(varManager::getDomain).toArray(Domain[]::new);
  }

  @Override
  public IRelation interpret(IRelationsManager relMgr, RuntimeVariablesManager varManager, Cancellation cancellation, DomainsPool domainsPool,
                             UIInstancesProvider uiInstancesProvider, SymbolTable symbolTable, RmlProfileManager profileManager) {
    ProfilePoint stt = RmlProfileManagerKt.getProfilePoint(profileManager, relMgr);
    Domain[] domains = getDomains(varManager, domainsPool);
    IRelation res = switch (predicate) {
      // A full relation would include spare BDD codes that name no attribute; restrictValid cuts
      // each column down to the type's attribute count.
      case TRUE -> restrictValid(relMgr.makeEmptyRelation(domains, true), domains, relMgr, symbolTable, cancellation);
      case FALSE -> relMgr.makeEmptyRelation(domains);
      // Reads only domains[0] and domains[1], so it needs at least two argument names; any further
      // names are not passed to the manager.
      case BINARY_EXPANSION -> relMgr.makeBinaryExpansion(domains[0], domains[1], cancellation);
    };
    if (profileManager != null) {
      profileManager.addDuration(this, stt, RmlProfileManagerKt.getProfilePoint(profileManager, relMgr));
    }
    return res;
  }

  @Override
  public String toLongString() {
    return "RelExprPredefinedPredicate{predicate=" + predicate + ", domainNames=" + Arrays.toString(domainNames) + '}';
  }

  @Override
  public String toShortString() {
    // Prints the predicate followed by its argument names, for example TRUE(x, y).
    return predicate + "(" + String.join(", ", domainNames) + ")";
  }
}
