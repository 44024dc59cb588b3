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

import java.util.Arrays;

/**
 * exists or forall over one variable. A DSL quantifier over several variables becomes one node per
 * variable, nested. The variable is bound to the domain the pool gives this node while the operand
 * is evaluated.
 */
public class RelExprQuantify extends RelExpr {
  public static final int EXISTS = 0;
  public static final int FORALL = 1;

  private final int opCode;
  private final String quantifier;
  private final String quantifierType;
  private RelExpr operand;

  /**
   * @param quantifier     the variable name
   * @param quantifierType the name of its domain type
   */
  public RelExprQuantify(int opCode, String quantifier, String quantifierType, RelExpr operand, Context ctx) {
    super(ctx, operand);
    this.opCode = opCode;
    this.quantifier = quantifier;
    this.quantifierType = quantifierType;
    this.operand = operand;
  }

  public int getOpCode() {
    return opCode;
  }

  public String getQuantifier() {
    return quantifier;
  }

  public String getQuantifierType() {
    return quantifierType;
  }

  public RelExpr getOperand() {
    return operand;
  }

  @Override
  public void accept(RelExprVisitor visitor) {
    if (visitor.visitQuantifyStart(this))
      operand.accept(visitor);
    visitor.visitQuantifyEnd(this);
  }

  @Override
  public RelExpr transform(RelExprTransformer transformer) {
    operand = operand.transform(transformer);
    setChildren(new QueryNode[]{operand});
    return transformer.transformQuantify(this);
  }

  @Override
  public Domain[] getDomains(RuntimeVariablesManager varManager, DomainsPool domainsPool) {
    return ArrayHelper.deleteElement(operand.getDomains(varManager, domainsPool), domainsPool.getDomain(this, quantifier), Domain.class);
  }

  @Override
  public IRelation interpret(IRelationsManager relMgr, RuntimeVariablesManager varManager, Cancellation cancellation, DomainsPool domainsPool,
                             UIInstancesProvider uiInstancesProvider, SymbolTable symbolTable, RmlProfileManager profileManager) {
    IRelation res = getCached(varManager, cancellation);
    if (res != null) return res;
    ProfilePoint stt = RmlProfileManagerKt.getProfilePoint(profileManager, relMgr);
    Domain domain = domainsPool.getDomain(this, quantifier);
    // An outer binding of the same name comes back afterwards.
    Domain outer = varManager.getDomain(quantifier);
    varManager.storeDomain(quantifier, domain);
    try {
      IRelation op = operand.interpret(relMgr, varManager, cancellation, domainsPool, uiInstancesProvider, symbolTable, profileManager);
      if (!Arrays.asList(op.getDomains()).contains(domain)) {
        // The variable does not occur: the operand's value holds for every or no value of it.
        res = op;
      }
      else if (opCode == EXISTS) {
        res = op.exists(domain, cancellation);
        op.kill();
      }
      else {
        // forall x. P = not exists x. not P, over the valid values of x only
        IRelation notOp = complementAndKill(op, relMgr, symbolTable, cancellation);
        IRelation someNot = notOp.exists(domain, cancellation);
        notOp.kill();
        res = complementAndKill(someNot, relMgr, symbolTable, cancellation);
      }
    }
    finally {
      if (outer != null) varManager.storeDomain(quantifier, outer);
      else varManager.removeDomain(quantifier);
    }
    if (profileManager != null) {
      profileManager.addDuration(this, stt, RmlProfileManagerKt.getProfilePoint(profileManager, relMgr));
    }
    return cache(varManager, res);
  }

  @Override
  public String toLongString() {
    return "RelExprQuantify{opCode=" + opCode + ", quantifier='" + quantifier + "', operand=" + operand.toLongString() + '}';
  }

  @Override
  public String toShortString() {
    return (opCode == EXISTS ? "exist " : "forAll ") + quantifier + ". " + operand.toShortString();
  }
}
