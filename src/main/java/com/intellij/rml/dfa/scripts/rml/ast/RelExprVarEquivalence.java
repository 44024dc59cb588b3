/*
 * Turns a relational sub-expression into a relation with an extra column in the named domain. The
 * column is 1 where the sub-expression holds and 0 where it does not, so both outcomes appear in
 * the result. interpret uses the shared result cache: it returns a clone on a hit when caching is
 * allowed. Otherwise it evaluates the child, stores a clone of the result and records profiling
 * time when a profiler is present.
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
import com.intellij.rml.dfa.utils.ArrayHelper;

public class RelExprVarEquivalence extends RelExpr {
  private final String domain;
  private final RelExpr relExpr;
  public RelExprVarEquivalence(String domain, RelExpr relExpr, Context ctx) {
    super(ctx, relExpr);
    this.domain = domain;
    this.relExpr = relExpr;
  }

  public String getDomain() {
    return domain;
  }

  public RelExpr getRelExpr() {
    return relExpr;
  }

  @Override
  public void accept(RelExprVisitor visitor) {
    // The child is visited only when visitEquivalenceStart returns true, but visitEquivalenceEnd
    // runs in both cases.
    if (visitor.visitEquivalenceStart(this))
      relExpr.accept(visitor);
    visitor.visitEquivalenceEnd(this);
  }

  @Override
  public RelExpr transform(RelExprTransformer visitor) {
    return visitor.transformEquivalence(this);
  }

  @Override
  public Domain[] getDomains(RuntimeVariablesManager varManager, DomainsPool domainsPool) {
    // The result lists the named domain first, followed by the sub-expression's domains.
    return ArrayHelper.uniteArrays(new Domain[]{varManager.getDomain(domain)},
                                   relExpr.getDomains(varManager, domainsPool),
                                   Domain.class);
  }

  @Override
  public IRelation interpret(IRelationsManager relMgr, RuntimeVariablesManager varManager, Cancellation cancellation, DomainsPool domainsPool,
                             UIInstancesProvider uiInstancesProvider, SymbolTable symbolTable, RmlProfileManager profileManager) {
    // The start point is taken before the cache check, but a cache hit returns without recording
    // any duration.
    ProfilePoint stt = RmlProfileManagerKt.getProfilePoint(profileManager, relMgr);
    IRelation res = varManager.getRelation(getResultCacheRelName(), cancellation);
    if (canBeCached && res != null) {
      return res.getClone();
    }
    Domain dom = varManager.getDomain(domain);
    // dom is 1 where the expression holds and 0 where it does not
    IRelation relExprRes = relExpr.interpret(relMgr, varManager, cancellation, domainsPool, uiInstancesProvider, symbolTable, profileManager);
    // The complement covers the tuples where the sub-expression is false.
    IRelation relExprNotRes = relExprRes.complement(cancellation);
    // For a sub-expression true only for x = a over {a, b}, this gives {(a, 1), (b, 0)}.
    res = relExprRes.unsafeIntersect(relMgr.makeSingleTuple(dom, 1), cancellation).unsafeUnite(relExprNotRes.unsafeIntersect(relMgr.makeSingleTuple(dom, 0), cancellation), cancellation);
    // Both intermediate relations are killed after they are combined; the stored clone and the
    // returned result stay live.
    relExprRes.kill();
    relExprNotRes.kill();
    varManager.storeRelation(getResultCacheRelName(), res.getClone());
    // Profiling is optional; a null manager skips recording.
    if (profileManager != null) {
      profileManager.addDuration(this, stt, RmlProfileManagerKt.getProfilePoint(profileManager, relMgr));
    }
    return res;
  }

  @Override
  public String toLongString() {
    return "RelExprEquivalence{" +
        "domain='" + domain + '\'' +
        ", relExpr='" + relExpr.toLongString() + '\'' +
        '}';
  }

  @Override
  public String toShortString() {
    return "(" + domain + " = " + relExpr.toShortString() + ")";
  }
}
