/*
 * Base visitor over relational expression trees, with default methods that do nothing. Each leaf
 * method and each End method forwards to visitExpr. A subclass overriding only visitExpr is
 * therefore called for every leaf and at the end of every composite node. Start methods return
 * true by default so that the node visits its children; returning false skips them, while
 * RelExprVarEquivalence.accept still calls the End method.
 */
package com.intellij.rml.dfa.scripts.rml.ast;

public class RelExprVisitor {
  public void visitExpr(RelExpr expr) {}
  public void visitAttributeRegexp(RelExprAttributeRegexp expr) {visitExpr(expr);}
  public boolean visitBinaryStart(RelExprBinary expr) {return true;}
  public void visitBinaryEnd(RelExprBinary expr) {visitExpr(expr);}
  public void visitPredefined(RelExprPredefinedPredicate expr) {visitExpr(expr);}
  public boolean visitIfStart(RelExprIf expr) {return true;}
  public void visitIfEnd(RelExprIf expr) {visitExpr(expr);}
  public boolean visitQuantifyStart(RelExprQuantify expr) {return true;}
  public void visitQuantifyEnd(RelExprQuantify expr) {visitExpr(expr);}
  public void visitComparison(RelExprComparison expr) {visitExpr(expr);}
  public void visitSingleAttribute(RelExprSingleAttribute expr) {visitExpr(expr);}
  public boolean visitUnaryStart(RelExprUnary expr) {return true;}
  public void visitUnaryEnd(RelExprUnary expr) {visitExpr(expr);}
  public void visitVar(RelExprVar expr) {visitExpr(expr);}
  public boolean visitEquivalenceStart(RelExprVarEquivalence expr) {return true;}
  public void visitEquivalenceEnd(RelExprVarEquivalence expr) {visitExpr(expr);}
  public void visitOrder(RelExprOrder expr) {visitExpr(expr);}
}
