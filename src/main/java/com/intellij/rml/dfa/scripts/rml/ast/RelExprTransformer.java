/*
 * Base class for rewriting relation-expression trees. A subclass overrides the hook for one node
 * kind, or overrides transformExpr to handle every kind at once. Each node's transform rewrites
 * its children, then calls its matching hook, and the value returned replaces the node in its
 * parent.
 */
package com.intellij.rml.dfa.scripts.rml.ast;

/**
 * Default transformer: every hook funnels into transformExpr, which returns the node unchanged.
 * Nodes transform their children first, so a hook sees the rewritten children.
 */
public class RelExprTransformer {
  public RelExpr transformExpr(RelExpr expr) {
    return expr;
  }

  public RelExpr transformAttributeRegexp(RelExprAttributeRegexp expr) {
    return transformExpr(expr);
  }

  public RelExpr transformBinary(RelExprBinary expr) {
    return transformExpr(expr);
  }

  public RelExpr transformComparison(RelExprComparison expr) {
    return transformExpr(expr);
  }

  public RelExpr transformEquivalence(RelExprVarEquivalence expr) {
    return transformExpr(expr);
  }

  public RelExpr transformIf(RelExprIf expr) {
    return transformExpr(expr);
  }

  public RelExpr transformOrder(RelExprOrder expr) {
    return transformExpr(expr);
  }

  public RelExpr transformPredefined(RelExprPredefinedPredicate expr) {
    return transformExpr(expr);
  }

  public RelExpr transformQuantify(RelExprQuantify expr) {
    return transformExpr(expr);
  }

  /**
   * RelExprSingleAttribute has no children, so its transform calls this hook directly.
   */
  public RelExpr transformSingleAttribute(RelExprSingleAttribute expr) {
    return transformExpr(expr);
  }

  public RelExpr transformUnary(RelExprUnary expr) {
    return transformExpr(expr);
  }

  public RelExpr transformVar(RelExprVar expr) {
    return transformExpr(expr);
  }
}
