/*
 * Evaluates a binary operation on two relation subexpressions and produces a relation over the
 * columns of both. Interpretation first tries the per-node result cache. On a miss it evaluates
 * left before right, combines them, frees both operand results and stores a clone of the outcome
 * when caching is allowed. For union, implication and difference, each side is first widened over
 * the other side's missing columns using valid values only, so the result holds no codes that
 * stand for no attribute. transform rebuilds the operands bottom-up before handing this node to
 * the transformer.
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
 * left op right. The result ranges over the domains of both operands.
 */
public class RelExprBinary extends RelExpr {
  public static final int OR = 0;
  public static final int AND = 1;
  /** not left, or right */
  public static final int IMPLICATE = 2;
  /** left and not right */
  public static final int AND_NOT = 3;

  /**
   * One of OR, AND, IMPLICATE or AND_NOT; any other value makes interpret throw.
   */
  private final int opCode;
  private RelExpr left;
  private RelExpr right;
  /**
   * Set by the semi-naive analysis on an AND whose operands both grow in the enclosing loop. The
   * interpreter computes the full result either way, which is the same relation.
   */
  private boolean semiNaive;

  public RelExprBinary(int opCode, RelExpr left, RelExpr right, Context ctx) {
    super(ctx, left, right);
    this.opCode = opCode;
    this.left = left;
    this.right = right;
  }

  public int getOpCode() {
    return opCode;
  }

  public RelExpr getLeft() {
    return left;
  }

  public RelExpr getRight() {
    return right;
  }

  public boolean getSemiNaive() {
    return semiNaive;
  }

  public void setSemiNaive(boolean semiNaive) {
    this.semiNaive = semiNaive;
  }

  @Override
  public void accept(RelExprVisitor visitor) {
    // The visitor decides whether to descend into the operands; visitBinaryEnd runs either way.
    if (visitor.visitBinaryStart(this)) {
      left.accept(visitor);
      right.accept(visitor);
    }
    visitor.visitBinaryEnd(this);
  }

  @Override
  public RelExpr transform(RelExprTransformer transformer) {
    left = left.transform(transformer);
    right = right.transform(transformer);
    // Keeps the generic child list in step with the replaced operands before the transformer sees
    // this node.
    setChildren(new QueryNode[]{left, right});
    return transformer.transformBinary(this);
  }

  @Override
  public Domain[] getDomains(RuntimeVariablesManager varManager, DomainsPool domainsPool) {
    return ArrayHelper.uniteArrays(left.getDomains(varManager, domainsPool), right.getDomains(varManager, domainsPool), Domain.class);
  }

  @Override
  public IRelation interpret(IRelationsManager relMgr, RuntimeVariablesManager varManager, Cancellation cancellation, DomainsPool domainsPool,
                             UIInstancesProvider uiInstancesProvider, SymbolTable symbolTable, RmlProfileManager profileManager) {
    IRelation res = getCached(varManager, cancellation);
    if (res != null) return res;
    ProfilePoint stt = RmlProfileManagerKt.getProfilePoint(profileManager, relMgr);
    IRelation l = left.interpret(relMgr, varManager, cancellation, domainsPool, uiInstancesProvider, symbolTable, profileManager);
    IRelation r = right.interpret(relMgr, varManager, cancellation, domainsPool, uiInstancesProvider, symbolTable, profileManager);
    switch (opCode) {
      // Example: with l over x and r over y, l is paired with every valid y and r with every valid
      // x, and the union is over (x, y).
      case OR -> res = widen(l, r.getDomains(), relMgr, symbolTable, cancellation).unsafeUnite(widen(r, l.getDomains(), relMgr, symbolTable, cancellation), cancellation);
      // Intersection is taken on the operands directly, with no widening.
      case AND -> res = l.unsafeIntersect(r, cancellation);
      case IMPLICATE -> {
        // This is complement rather than complementAndKill because l is still owned here and is
        // killed below together with r.
        IRelation notL = complement(l, relMgr, symbolTable, cancellation);
        res = widen(notL, r.getDomains(), relMgr, symbolTable, cancellation).unsafeUnite(widen(r, l.getDomains(), relMgr, symbolTable, cancellation), cancellation);
        notL.kill();
      }
      // l is widened over r's columns first, so the subtraction removes tuples from a relation
      // over both sides' columns.
      case AND_NOT -> res = widen(l, r.getDomains(), relMgr, symbolTable, cancellation).subtract(r, cancellation);
      default -> throw new IllegalStateException("Unknown binary operation " + opCode);
    }
    // The operand results belong to this call; only res survives, and cache stores its own clone.
    l.kill();
    r.kill();
    if (profileManager != null) {
      profileManager.addDuration(this, stt, RmlProfileManagerKt.getProfilePoint(profileManager, relMgr));
    }
    return cache(varManager, res);
  }

  private String opString() {
    return switch (opCode) {
      case OR -> " + ";
      case AND -> " * ";
      case IMPLICATE -> " implies ";
      // The default arm covers AND_NOT, shown as the left operand times the negated right one.
      default -> " * !";
    };
  }

  @Override
  public String toLongString() {
    return "RelExprBinary{opCode=" + opCode + ", left=" + left.toLongString() + ", right=" + right.toLongString() + '}';
  }

  @Override
  public String toShortString() {
    return "(" + left.toShortString() + opString() + right.toShortString() + ")";
  }
}
