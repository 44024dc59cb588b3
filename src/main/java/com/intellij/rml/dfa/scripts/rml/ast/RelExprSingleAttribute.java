/*
 * Builds the relation of the values of one variable that pass a comparison, with the compared
 * value found at evaluation time from one of three sources. interpret picks the source and gets an
 * attribute index, compare turns the operator into a single-tuple or less-than relation and then
 * restricts or complements it, and a negated node complements the result once more. curIteration
 * is mutable state kept across evaluations; only resetCurIteration sets it back. The visitor and
 * transformer hooks treat the node as a leaf, with no children to walk.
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
import kotlin.jvm.functions.Function1;

/**
 * Compares one variable with a value: an attribute constant, a number computed from a relation when
 * the node is evaluated, or the number of earlier evaluations of this node (the current iteration
 * of the loop it is in, from 0). Values are compared by attribute index, which for integer types is
 * the number itself.
 */
public class RelExprSingleAttribute extends RelExpr {
  public enum BinOp { EQ, NEQ, LT, GT, LTEQ, GTEQ }

  private final String domain;
  private final BinOp binOp;
  private final String attribute;
  private final String relName;
  private final Function1<? super IRelation, Integer> function;
  private final boolean curIterationValue;
  private final boolean negation;
  /**
   * Post-incremented on each evaluation in the iteration mode, so the first evaluation compares
   * with 0, the second with 1, and so on; interpret never resets it.
   */
  private int curIteration;

  /**
   * domain binOp attribute, e.g. x == "null".
   */
  public RelExprSingleAttribute(String domain, BinOp binOp, String attribute, boolean negation, Context ctx) {
    this(domain, binOp, attribute, null, null, false, negation, ctx);
  }

  /**
   * domain binOp function(relation relName), the function evaluated on the relation's current value.
   */
  public RelExprSingleAttribute(String domain, BinOp binOp, String relName, Function1<? super IRelation, Integer> function,
                                boolean negation, Context ctx) {
    this(domain, binOp, "customFun(" + relName + ")", relName, function, false, negation, ctx);
  }

  /**
   * domain binOp the current iteration.
   */
  public RelExprSingleAttribute(String domain, BinOp binOp, boolean negation, Context ctx) {
    this(domain, binOp, "curIteration", null, null, true, negation, ctx);
  }

  /**
   * Exactly one mode is set: curIterationValue true, or function non-null, or neither, which means
   * attribute is a constant. In the two computed modes attribute holds only display text for
   * toShortString, such as "customFun(r)".
   */
  private RelExprSingleAttribute(String domain, BinOp binOp, String attribute, String relName,
                                 Function1<? super IRelation, Integer> function, boolean curIterationValue, boolean negation,
                                 Context ctx) {
    super(ctx);
    this.domain = domain;
    this.binOp = binOp;
    this.attribute = attribute;
    this.relName = relName;
    this.function = function;
    this.curIterationValue = curIterationValue;
    this.negation = negation;
  }

  /**
   * The variable's name.
   */
  public String getDomain() {
    return domain;
  }

  public BinOp getBinOp() {
    return binOp;
  }

  /**
   * The constant, or a text naming the computed value.
   */
  public String getAttribute() {
    return attribute;
  }

  /**
   * The relation the value is computed from, or null.
   */
  public String getRelName() {
    return relName;
  }

  public boolean isNegation() {
    return negation;
  }

  /**
   * Makes the next iteration-mode evaluation compare with 0 again; other modes ignore the counter.
   */
  public void resetCurIteration() {
    curIteration = 0;
  }

  @Override
  public void accept(RelExprVisitor visitor) {
    visitor.visitSingleAttribute(this);
  }

  @Override
  public RelExpr transform(RelExprTransformer transformer) {
    return transformer.transformSingleAttribute(this);
  }

  @Override
  public Domain[] getDomains(RuntimeVariablesManager varManager, DomainsPool domainsPool) {
    return new Domain[]{varManager.getDomain(domain)};
  }

  @Override
  public IRelation interpret(IRelationsManager relMgr, RuntimeVariablesManager varManager, Cancellation cancellation, DomainsPool domainsPool,
                             UIInstancesProvider uiInstancesProvider, SymbolTable symbolTable, RmlProfileManager profileManager) {
    ProfilePoint stt = RmlProfileManagerKt.getProfilePoint(profileManager, relMgr);
    Domain d = varManager.getDomain(domain);
    int value;
    // The order of checks decides the mode: the iteration flag wins over a function, and the
    // symbol-table lookup of the constant runs only when both are absent.
    if (curIterationValue)
      value = curIteration++;
    else if (function != null)
      value = function.invoke(varManager.getRelation(relName, cancellation));
    else
      value = symbolTable.getAttributeInt(d.getType(), attribute);
    IRelation res = compare(d, binOp, value, relMgr, symbolTable, cancellation);
    // Negation complements the comparison's result, so !(x < 3) gives the same values as x >= 3.
    if (negation) res = complementAndKill(res, relMgr, symbolTable, cancellation);
    if (profileManager != null) {
      profileManager.addDuration(this, stt, RmlProfileManagerKt.getProfilePoint(profileManager, relMgr));
    }
    return res;
  }

  /**
   * LT and GTEQ share the base set built with the third argument false, while LTEQ and GT share
   * the one built with true, so the bound itself joins the base. For value 3, LT keeps the base {<
   * 3} and GTEQ takes its complement {>= 3}; LTEQ keeps {<= 3} and GT takes its complement {> 3}.
   */
  static IRelation compare(Domain d, BinOp op, int value, IRelationsManager relMgr, SymbolTable symbolTable, Cancellation cancellation) {
    IRelation res = switch (op) {
      case EQ, NEQ -> relMgr.makeSingleTuple(d, value);
      case LT, GTEQ -> relMgr.makeLess(d, value, false, cancellation);
      case LTEQ, GT -> relMgr.makeLess(d, value, true, cancellation);
    };
    // EQ, LT and LTEQ keep the base set limited to valid values; NEQ, GT and GTEQ return its
    // complement instead, for example NEQ is everything except the single tuple.
    if (op == BinOp.EQ || op == BinOp.LT || op == BinOp.LTEQ)
      return restrictValid(res, new Domain[]{d}, relMgr, symbolTable, cancellation);
    return complementAndKill(res, relMgr, symbolTable, cancellation);
  }

  /**
   * Used by toShortString; the switch covers every BinOp, so there is no default case.
   */
  static String opString(BinOp op) {
    return switch (op) {
      case EQ -> "==";
      case NEQ -> "!=";
      case LT -> "<";
      case GT -> ">";
      case LTEQ -> "<=";
      case GTEQ -> ">=";
    };
  }

  @Override
  public String toLongString() {
    return "RelExprSingleAttribute{domain='" + domain + "', binOp=" + binOp + ", attribute='" + attribute + "', negation=" + negation + '}';
  }

  @Override
  public String toShortString() {
    return (negation ? "!" : "") + "(" + domain + " " + opString(binOp) + " " + attribute + ")";
  }
}
