/*
 * Evaluates a conditional relation expression in one of two modes, chosen by the constructor that
 * built the node. With a boolean condition, only the chosen branch is interpreted and its result
 * returned. With a relation condition, the condition and both branches are interpreted and
 * combined tuple by tuple, and every intermediate relation is freed. Either way the result passes
 * through the per-node cache. When a relation condition is present, it is visited, transformed and
 * counted as a child before the branches.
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

/**
 * If (condition) thenBranch Else elseBranch. A boolean condition (an Expr on control variables and
 * relations) picks one branch. A relation condition is taken tuple by tuple: the result holds
 * thenBranch where the condition holds and elseBranch where it does not.
 */
public class RelExprIf extends RelExpr {
  /**
   * Set only by the boolean constructor. The relation constructor leaves this null, the boolean
   * one leaves ifRelExpr null, and the other methods branch on whether ifRelExpr is null.
   */
  private final Expr condition;
  private RelExpr ifRelExpr;
  private RelExpr thenBranch;
  private RelExpr elseBranch;

  public RelExprIf(Expr condition, RelExpr thenBranch, RelExpr elseBranch, Context ctx) {
    // The boolean condition is not a child node, so visitors and transformers reach only the
    // branches.
    super(ctx, thenBranch, elseBranch);
    this.condition = condition;
    this.thenBranch = thenBranch;
    this.elseBranch = elseBranch;
  }

  public RelExprIf(RelExpr ifRelExpr, RelExpr thenBranch, RelExpr elseBranch, Context ctx) {
    super(ctx, ifRelExpr, thenBranch, elseBranch);
    this.condition = null;
    this.ifRelExpr = ifRelExpr;
    this.thenBranch = thenBranch;
    this.elseBranch = elseBranch;
  }

  /**
   * The boolean condition, or null for a relation condition.
   */
  public Expr getCondition() {
    return condition;
  }

  /**
   * The relation condition, or null for a boolean condition.
   */
  public RelExpr getIfRelExpr() {
    return ifRelExpr;
  }

  public RelExpr getThenBranch() {
    return thenBranch;
  }

  public RelExpr getElseBranch() {
    return elseBranch;
  }

  @Override
  public void accept(RelExprVisitor visitor) {
    if (visitor.visitIfStart(this)) {
      if (ifRelExpr != null)
        ifRelExpr.accept(visitor);
      thenBranch.accept(visitor);
      elseBranch.accept(visitor);
    }
    visitor.visitIfEnd(this);
  }

  @Override
  public RelExpr transform(RelExprTransformer transformer) {
    if (ifRelExpr != null)
      ifRelExpr = ifRelExpr.transform(transformer);
    thenBranch = thenBranch.transform(transformer);
    elseBranch = elseBranch.transform(transformer);
    // When a condition relation exists, the child list must include it too, in the same order the
    // visitors see it.
    setChildren(ifRelExpr != null ? new QueryNode[]{ifRelExpr, thenBranch, elseBranch} : new QueryNode[]{thenBranch, elseBranch});
    return transformer.transformIf(this);
  }

  @Override
  public Domain[] getDomains(RuntimeVariablesManager varManager, DomainsPool domainsPool) {
    Domain[] branches = ArrayHelper.uniteArrays(thenBranch.getDomains(varManager, domainsPool), elseBranch.getDomains(varManager, domainsPool),
                                                Domain.class);
    // A relation condition adds its own columns to those of the branches.
    return ifRelExpr == null ? branches : ArrayHelper.uniteArrays(ifRelExpr.getDomains(varManager, domainsPool), branches, Domain.class);
  }

  @Override
  public IRelation interpret(IRelationsManager relMgr, RuntimeVariablesManager varManager, Cancellation cancellation, DomainsPool domainsPool,
                             UIInstancesProvider uiInstancesProvider, SymbolTable symbolTable, RmlProfileManager profileManager) {
    IRelation res = getCached(varManager, cancellation);
    if (res != null) return res;
    ProfilePoint stt = RmlProfileManagerKt.getProfilePoint(profileManager, relMgr);
    if (ifRelExpr == null) {
      // Any nonzero value counts as true; the other branch is never interpreted, so its cost and
      // any side effects are skipped.
      RelExpr branch = condition.interpret(relMgr, varManager, cancellation, domainsPool, uiInstancesProvider, symbolTable) != 0
                       ? thenBranch : elseBranch;
      res = branch.interpret(relMgr, varManager, cancellation, domainsPool, uiInstancesProvider, symbolTable, profileManager);
    }
    else {
      IRelation cond = ifRelExpr.interpret(relMgr, varManager, cancellation, domainsPool, uiInstancesProvider, symbolTable, profileManager);
      IRelation then = thenBranch.interpret(relMgr, varManager, cancellation, domainsPool, uiInstancesProvider, symbolTable, profileManager);
      IRelation other = elseBranch.interpret(relMgr, varManager, cancellation, domainsPool, uiInstancesProvider, symbolTable, profileManager);
      // (cond and then) or (else and not cond), each side over the valid values of the columns it lacks
      Domain[] all = ArrayHelper.uniteArrays(ArrayHelper.uniteArrays(cond.getDomains(), then.getDomains(), Domain.class), other.getDomains(),
                                             Domain.class);
      // yes keeps the then-tuples where the condition holds; no keeps the else-tuples minus those
      // the condition covers.
      IRelation yes = cond.unsafeIntersect(then, cancellation);
      IRelation no = other.subtract(cond, cancellation);
      // Both sides are taken over the same columns of all before the union; any column a side
      // lacks is filled with valid values only.
      IRelation yesAll = widen(yes, all, relMgr, symbolTable, cancellation);
      IRelation noAll = widen(no, all, relMgr, symbolTable, cancellation);
      res = yesAll.unsafeUnite(noAll, cancellation);
      // yesAll and noAll are killed here. yes and no are killed separately only when widen built a
      // new relation, because widen returns its argument unchanged when no column is missing; this
      // avoids killing one relation twice.
      for (IRelation r : new IRelation[]{cond, then, other, yesAll, noAll}) r.kill();
      if (yesAll != yes) yes.kill();
      if (noAll != no) no.kill();
    }
    if (profileManager != null) {
      profileManager.addDuration(this, stt, RmlProfileManagerKt.getProfilePoint(profileManager, relMgr));
    }
    return cache(varManager, res);
  }

  @Override
  public String toLongString() {
    // Prints whichever form of condition the node holds.
    return "RelExprIf{condition=" + (ifRelExpr != null ? ifRelExpr.toLongString() : condition.toLongString()) +
           ", then=" + thenBranch.toLongString() + ", else=" + elseBranch.toLongString() + '}';
  }

  @Override
  public String toShortString() {
    return "If (" + (ifRelExpr != null ? ifRelExpr.toShortString() : condition.toShortString()) + ") {" +
           thenBranch.toShortString() + "} Else {" + elseBranch.toShortString() + "}";
  }
}
