/*
 * Builds the one-column relation of a variable's attribute values that match a regular expression
 * or, when negated, the complement of that set taken only within the attribute codes the type
 * really has. The variable name is resolved to its currently bound domain on each call, so the
 * node holds only names and no relation of its own.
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

/**
 * The values of one variable whose attribute text matches a regular expression as a whole.
 */
public class RelExprAttributeRegexp extends RelExpr {
  private final String domain;
  private final String regexp;
  private final boolean negation;

  public RelExprAttributeRegexp(String domain, String regexp, boolean negation, Context ctx) {
    super(ctx);
    this.domain = domain;
    this.regexp = regexp;
    this.negation = negation;
  }

  public String getDomain() {
    return domain;
  }

  public String getRegexp() {
    return regexp;
  }

  public boolean isNegation() {
    return negation;
  }

  @Override
  public void accept(RelExprVisitor visitor) {
    visitor.visitAttributeRegexp(this);
  }

  @Override
  public RelExpr transform(RelExprTransformer transformer) {
    return transformer.transformAttributeRegexp(this);
  }

  @Override
  public Domain[] getDomains(RuntimeVariablesManager varManager, DomainsPool domainsPool) {
    // A single column: the domain bound to the variable right now, so a rebinding by an enclosing
    // quantifier shows up here.
    return new Domain[]{varManager.getDomain(domain)};
  }

  @Override
  public IRelation interpret(IRelationsManager relMgr, RuntimeVariablesManager varManager, Cancellation cancellation, DomainsPool domainsPool,
                             UIInstancesProvider uiInstancesProvider, SymbolTable symbolTable, RmlProfileManager profileManager) {
    ProfilePoint stt = RmlProfileManagerKt.getProfilePoint(profileManager, relMgr);
    // This node is evaluated afresh on every call; unlike the composite nodes it neither consults
    // nor fills the result cache.
    IRelation res = relMgr.makeRegExprSet(varManager.getDomain(domain), regexp, cancellation);
    // complementAndKill frees the positive set and keeps out spare BDD codes that stand for no
    // attribute, so a negated match yields only real attributes.
    if (negation) res = complementAndKill(res, relMgr, symbolTable, cancellation);
    if (profileManager != null) {
      profileManager.addDuration(this, stt, RmlProfileManagerKt.getProfilePoint(profileManager, relMgr));
    }
    return res;
  }

  @Override
  public String toLongString() {
    return "RelExprAttributeRegexp{domain='" + domain + "', regexp='" + regexp + "', negation=" + negation + '}';
  }

  @Override
  public String toShortString() {
    return (negation ? "!" : "") + "(" + domain + " ~ \"" + regexp + "\")";
  }
}
