/*
 * Logical negation node. interpret first asks the base class's cache through getCached, and only
 * on a miss evaluates the child and complements it, storing the result with cache. transform
 * rewrites the child, then refreshes the base class's child array before handing the node to
 * transformUnary.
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
 * op operand; the only operation is NOT, the complement over the operand's domains.
 */
public class RelExprUnary extends RelExpr {
  /**
   * NOT is the only opcode interpret accepts. Any other value throws IllegalStateException, but
   * only on a cache miss, because the check comes after the lookup.
   */
  public static final int NOT = 0;

  private final int opCode;
  /**
   * Not final because transform replaces it with the rewritten child.
   */
  private RelExpr operand;

  public RelExprUnary(int opCode, RelExpr operand, Context ctx) {
    super(ctx, operand);
    this.opCode = opCode;
    this.operand = operand;
  }

  public int getOpCode() {
    return opCode;
  }

  public RelExpr getOperand() {
    return operand;
  }

  @Override
  public void accept(RelExprVisitor visitor) {
    // The start hook's return value decides whether the operand is visited; visitUnaryEnd runs
    // either way.
    if (visitor.visitUnaryStart(this))
      operand.accept(visitor);
    visitor.visitUnaryEnd(this);
  }

  @Override
  public RelExpr transform(RelExprTransformer transformer) {
    operand = operand.transform(transformer);
    // Keeps the base class's children equal to the operand field; without this the base would
    // still hold the child from before the rewrite.
    setChildren(new QueryNode[]{operand});
    return transformer.transformUnary(this);
  }

  @Override
  public Domain[] getDomains(RuntimeVariablesManager varManager, DomainsPool domainsPool) {
    return operand.getDomains(varManager, domainsPool);
  }

  @Override
  public IRelation interpret(IRelationsManager relMgr, RuntimeVariablesManager varManager, Cancellation cancellation, DomainsPool domainsPool,
                             UIInstancesProvider uiInstancesProvider, SymbolTable symbolTable, RmlProfileManager profileManager) {
    IRelation res = getCached(varManager, cancellation);
    // A cache hit returns at once, so no profiler duration is recorded for it.
    if (res != null) return res;
    if (opCode != NOT) throw new IllegalStateException("Unknown unary operation " + opCode);
    ProfilePoint stt = RmlProfileManagerKt.getProfilePoint(profileManager, relMgr);
    IRelation op = operand.interpret(relMgr, varManager, cancellation, domainsPool, uiInstancesProvider, symbolTable, profileManager);
    res = complementAndKill(op, relMgr, symbolTable, cancellation);
    if (profileManager != null) {
      profileManager.addDuration(this, stt, RmlProfileManagerKt.getProfilePoint(profileManager, relMgr));
    }
    return cache(varManager, res);
  }

  @Override
  public String toLongString() {
    return "RelExprUnary{opCode=" + opCode + ", operand=" + operand.toLongString() + '}';
  }

  @Override
  public String toShortString() {
    return "!" + operand.toShortString();
  }
}
