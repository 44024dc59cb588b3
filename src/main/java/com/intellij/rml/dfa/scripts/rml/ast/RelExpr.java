package com.intellij.rml.dfa.scripts.rml.ast;

import com.intellij.rml.dfa.Cancellation;
import com.intellij.rml.dfa.domains.AttributesInfo;
import com.intellij.rml.dfa.domains.Domain;
import com.intellij.rml.dfa.relations.IRelation;
import com.intellij.rml.dfa.relations.IRelationsManager;
import com.intellij.rml.dfa.scripts.rml.DomainsPool;
import com.intellij.rml.dfa.scripts.rml.RuntimeVariablesManager;
import com.intellij.rml.dfa.scripts.rml.profiler.RmlProfileManager;
import com.intellij.rml.dfa.symtable.SymbolTable;
import com.intellij.rml.dfa.ui.UIInstancesProvider;

import java.util.Arrays;
import java.util.List;

/**
 * A relation expression. Its value is a relation over the domains bound to its free variables in
 * the runtime variables manager.
 */
public abstract class RelExpr extends QueryNode {
  /**
   * Set by the semi-naive analysis: the value does not change while the enclosing loop runs, so the
   * first result is kept under getResultCacheRelName() and reused.
   */
  public boolean canBeCached;
  private boolean disableSemiNaive;

  protected RelExpr(Context ctx, QueryNode... children) {
    super(ctx, children);
  }

  public boolean isDisableSemiNaive() {
    return disableSemiNaive;
  }

  public void setDisableSemiNaive(boolean disableSemiNaive) {
    this.disableSemiNaive = disableSemiNaive;
  }

  /**
   * The "$" keeps it apart from every declared relation name.
   */
  public String getResultCacheRelName() {
    return "$cache" + getAstNodeId();
  }

  public abstract void accept(RelExprVisitor visitor);

  public abstract RelExpr transform(RelExprTransformer transformer);

  public abstract Domain[] getDomains(RuntimeVariablesManager varManager, DomainsPool domainsPool);

  public abstract IRelation interpret(IRelationsManager relMgr, RuntimeVariablesManager varManager, Cancellation cancellation,
                                      DomainsPool domainsPool, UIInstancesProvider uiInstancesProvider, SymbolTable symbolTable,
                                      RmlProfileManager profileManager);

  /**
   * The cached result of an earlier evaluation, or null when there is none or the node may not be
   * cached.
   */
  protected IRelation getCached(RuntimeVariablesManager varManager, Cancellation cancellation) {
    if (!canBeCached) return null;
    IRelation res = varManager.getRelation(getResultCacheRelName(), cancellation);
    return res != null ? res.getClone() : null;
  }

  protected IRelation cache(RuntimeVariablesManager varManager, IRelation res) {
    if (canBeCached) varManager.storeRelation(getResultCacheRelName(), res.getClone());
    return res;
  }

  /**
   * The values of the domain that stand for attributes. A BDD domain has more codes than the
   * attributes of its type; a complement must not produce the spare codes, or a forall or an
   * emptiness test would see them.
   */
  static IRelation valid(Domain domain, IRelationsManager relMgr, SymbolTable symbolTable, Cancellation cancellation) {
    if (symbolTable != null) {
      AttributesInfo info = symbolTable.getAttributesInfo(domain.getType());
      if (info.getNumOfAttributes() < (1 << info.getBitLength()))
        return relMgr.makeLess(domain, info.getNumOfAttributes(), false, cancellation);
    }
    return relMgr.makeEmptyRelation(new Domain[]{domain}, true);
  }

  /**
   * Intersects rel with the valid values of each of the given domains.
   */
  static IRelation restrictValid(IRelation rel, Domain[] domains, IRelationsManager relMgr, SymbolTable symbolTable,
                                 Cancellation cancellation) {
    IRelation res = rel;
    for (Domain domain : domains) {
      IRelation old = res;
      res = res.unsafeIntersect(valid(domain, relMgr, symbolTable, cancellation), cancellation);
      if (old != rel) old.kill();
    }
    return res;
  }

  /**
   * The complement within the valid values of the relation's domains.
   */
  static IRelation complement(IRelation rel, IRelationsManager relMgr, SymbolTable symbolTable, Cancellation cancellation) {
    IRelation compl = rel.complement(cancellation);
    IRelation res = restrictValid(compl, rel.getDomains(), relMgr, symbolTable, cancellation);
    if (res != compl) compl.kill();
    return res;
  }

  /**
   * The complement, for a caller that no longer needs rel: rel is killed.
   */
  static IRelation complementAndKill(IRelation rel, IRelationsManager relMgr, SymbolTable symbolTable, Cancellation cancellation) {
    IRelation res = complement(rel, relMgr, symbolTable, cancellation);
    rel.kill();
    return res;
  }

  /**
   * rel taken over the valid values of the domains of wanted that it lacks, so that a union or a
   * difference yields no spare codes there.
   */
  static IRelation widen(IRelation rel, Domain[] wanted, IRelationsManager relMgr, SymbolTable symbolTable, Cancellation cancellation) {
    List<Domain> have = Arrays.asList(rel.getDomains());
    Domain[] missing = Arrays.stream(wanted).filter(domain -> !have.contains(domain)).toArray(Domain[]::new);
    return restrictValid(rel, missing, relMgr, symbolTable, cancellation);
  }
}
