/*
 * Builds the relation of value pairs of two variables that satisfy a comparison, optionally
 * negated. With a fixed operation it asks the relations manager for one equality or order
 * relation. With an operator variable it walks every attribute of that variable's type, parses
 * each name as an operation and unites the matching comparisons, each tagged with that attribute's
 * code. Inequality and negation are complements within valid attribute codes. Results go through
 * the per-node cache like the other composite nodes.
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
import com.intellij.rml.dfa.scripts.rml.ast.RelExprSingleAttribute.BinOp;

/**
 * Compares two variables of one type: with a fixed operation, or with the operation held by a third
 * variable whose attributes are the operation texts "==", "!=", "<", ">", "<=", ">=". Order
 * comparisons hold only between comparable attributes.
 */
public class RelExprComparison extends RelExpr {
  private final String left;
  private final String right;
  private final BinOp binOp;
  /**
   * Name of the variable that holds the operation; it is null exactly when binOp is set, because
   * each constructor fills just one of the two.
   */
  private final String opVariable;
  private final boolean negation;

  public RelExprComparison(String left, String right, BinOp binOp, boolean negation, Context ctx) {
    super(ctx);
    this.left = left;
    this.right = right;
    this.binOp = binOp;
    this.opVariable = null;
    this.negation = negation;
  }

  public RelExprComparison(String left, String right, String opVariable, boolean negation, Context ctx) {
    super(ctx);
    this.left = left;
    this.right = right;
    this.binOp = null;
    this.opVariable = opVariable;
    this.negation = negation;
  }

  public String getLeft() {
    return left;
  }

  public String getRight() {
    return right;
  }

  /**
   * The fixed operation, or null when opVariable holds it.
   */
  public BinOp getBinOp() {
    return binOp;
  }

  public String getOpVariable() {
    return opVariable;
  }

  public boolean isNegation() {
    return negation;
  }

  @Override
  public void accept(RelExprVisitor visitor) {
    visitor.visitComparison(this);
  }

  @Override
  public RelExpr transform(RelExprTransformer transformer) {
    return transformer.transformComparison(this);
  }

  @Override
  public Domain[] getDomains(RuntimeVariablesManager varManager, DomainsPool domainsPool) {
    Domain l = varManager.getDomain(left);
    Domain r = varManager.getDomain(right);
    // The operator variable's domain is added as a third column only when there is one.
    return opVariable == null ? new Domain[]{l, r} : new Domain[]{l, r, varManager.getDomain(opVariable)};
  }

  @Override
  public IRelation interpret(IRelationsManager relMgr, RuntimeVariablesManager varManager, Cancellation cancellation, DomainsPool domainsPool,
                             UIInstancesProvider uiInstancesProvider, SymbolTable symbolTable, RmlProfileManager profileManager) {
    IRelation res = getCached(varManager, cancellation);
    if (res != null) return res;
    ProfilePoint stt = RmlProfileManagerKt.getProfilePoint(profileManager, relMgr);
    Domain l = varManager.getDomain(left);
    Domain r = varManager.getDomain(right);
    if (opVariable == null) {
      res = compare(l, r, binOp, relMgr, symbolTable, cancellation);
    }
    else {
      // the union over the operations the operator variable can hold
      Domain op = varManager.getDomain(opVariable);
      // Starts empty over all three columns, so an operator type with no parseable attribute
      // yields the empty relation rather than an error.
      res = relMgr.makeEmptyRelation(new Domain[]{l, r, op});
      // Attribute codes run from 0 to the attribute count minus one, and code i is the tuple value
      // used for op below.
      int cnt = symbolTable.getAttributesInfo(op.getType()).getNumOfAttributes();
      for (int i = 0; i < cnt; i++) {
        BinOp binOp = parse(symbolTable.getAttribute(op.getType(), i).getKey());
        // Attributes whose text is not one of the six operation strings add no tuples, so those op
        // values never hold.
        if (binOp == null) continue;
        IRelation cmp = compare(l, r, binOp, relMgr, symbolTable, cancellation);
        // Example: if attribute 2 is "<", this is the set of (l, r, 2) with l less than r.
        IRelation withOp = cmp.unsafeIntersect(relMgr.makeSingleTuple(op, i), cancellation);
        IRelation old = res;
        res = res.unsafeUnite(withOp, cancellation);
        // The previous union and the temporaries are freed on each round, so only res stays alive.
        old.kill();
        cmp.kill();
        withOp.kill();
      }
    }
    if (negation) res = complementAndKill(res, relMgr, symbolTable, cancellation);
    if (profileManager != null) {
      profileManager.addDuration(this, stt, RmlProfileManagerKt.getProfilePoint(profileManager, relMgr));
    }
    return cache(varManager, res);
  }

  private static IRelation compare(Domain l, Domain r, BinOp binOp, IRelationsManager relMgr, SymbolTable symbolTable,
                                   Cancellation cancellation) {
    IRelation res = switch (binOp) {
      // NEQ starts from equality and is complemented below.
      case EQ, NEQ -> relMgr.makeEqual(l, r, cancellation);
      case LT -> relMgr.makeLess(l, r, false, cancellation);
      case LTEQ -> relMgr.makeLess(l, r, true, cancellation);
      case GT -> relMgr.makeGreater(l, r, false, cancellation);
      case GTEQ -> relMgr.makeGreater(l, r, true, cancellation);
    };
    if (binOp != BinOp.NEQ) return res;
    // The complement is taken within valid codes, so spare codes never count as unequal pairs.
    return complementAndKill(res, relMgr, symbolTable, cancellation);
  }

  private static BinOp parse(String op) {
    // Matches the exact text that RelExprSingleAttribute prints for each operation; returns null
    // when none matches.
    for (BinOp binOp : BinOp.values())
      if (RelExprSingleAttribute.opString(binOp).equals(op)) return binOp;
    return null;
  }

  @Override
  public String toLongString() {
    return "RelExprComparison{left='" + left + "', right='" + right + "', binOp=" + binOp + ", opVariable=" + opVariable +
           ", negation=" + negation + '}';
  }

  @Override
  public String toShortString() {
    return (negation ? "!" : "") + "(" + left + " " + (binOp != null ? RelExprSingleAttribute.opString(binOp) : opVariable) + " " + right + ")";
  }
}
