/*
 * Runs trueStmt when the condition evaluates to a nonzero number, and otherwise the optional
 * falseStmt. The time for the condition and the chosen branch is recorded when a profiler is
 * given. Visiting descends into both branches only when visitIf allows it. transform rewrites the
 * branches before the node itself.
 */
package com.intellij.rml.dfa.scripts.rml.ast;

import com.intellij.rml.dfa.Cancellation;
import com.intellij.rml.dfa.relations.IRelationsManager;
import com.intellij.rml.dfa.scripts.rml.DomainsPool;
import com.intellij.rml.dfa.scripts.rml.RuntimeVariablesManager;
import com.intellij.rml.dfa.scripts.rml.profiler.ProfilePoint;
import com.intellij.rml.dfa.scripts.rml.profiler.RmlProfileManager;
import com.intellij.rml.dfa.scripts.rml.profiler.RmlProfileManagerKt;
import com.intellij.rml.dfa.symtable.SymbolTable;
import com.intellij.rml.dfa.ui.UIInstancesProvider;

public class StmtIf extends Stmt {
  private final Expr cond;
  private Stmt trueStmt;
  private Stmt falseStmt;

  public StmtIf(Expr cond, Stmt trueStmt, Context ctx) {
    // Only trueStmt is registered as a child here; the four-argument constructor adds falseStmt.
    super(ctx, trueStmt);
    this.cond = cond;
    this.trueStmt = trueStmt;
  }

  public StmtIf(Expr cond, Stmt trueStmt, Stmt falseStmt, Context ctx) {
    this(cond, trueStmt, ctx);
    this.falseStmt = falseStmt;
    // The child list is replaced only when an else branch exists, leaving the single-child list
    // otherwise.
    if (falseStmt != null)
      setChildren(new QueryNode[]{trueStmt, falseStmt});
  }

  @Override
  public void accept(StmtVisitor visitor) {
    // When visitIf returns false, both branches are skipped.
    if (visitor.visitIf(this)) {
      trueStmt.accept(visitor);
      if (falseStmt != null)
        falseStmt.accept(visitor);
    }
  }

  @Override
  public Stmt transform(StmtTransformer visitor) {
    // Transformation runs bottom-up: the branches are replaced first, so transformIf sees the
    // rewritten children.
    trueStmt = trueStmt.transform(visitor);
    if (falseStmt != null)
      falseStmt = falseStmt.transform(visitor);
    return visitor.transformIf(this);
  }

  @Override
  public void interpret(IRelationsManager relMgr, RuntimeVariablesManager varManager,
                        Cancellation cancellation, DomainsPool domainsPool, UIInstancesProvider uiInstancesProvider,
                        SymbolTable symbolTable, RmlProfileManager profileManager) {
    ProfilePoint stt = RmlProfileManagerKt.getProfilePoint(profileManager, relMgr);
    // Any nonzero value counts as true, so a condition of 2 or -1 runs trueStmt and only 0 chooses
    // the else branch.
    if (cond.interpret(relMgr, varManager, cancellation, domainsPool, uiInstancesProvider, symbolTable) != 0)
      trueStmt.interpret(relMgr, varManager, cancellation, domainsPool, uiInstancesProvider, symbolTable, profileManager);
    else
      if (falseStmt != null)
        falseStmt.interpret(relMgr, varManager, cancellation, domainsPool, uiInstancesProvider, symbolTable, profileManager);
    if (profileManager != null) {
      profileManager.addDuration(this, stt, RmlProfileManagerKt.getProfilePoint(profileManager, relMgr));
    }
  }

  @Override
  public String toLongString() {
    // The long form omits falseStmt; only toShortString shows it.
    return  "StmtIf{" +
        "cond=" + cond.toLongString() +
        ", stmt=" + trueStmt.toLongString() +
        '}';
  }

  @Override
  public String toShortString() {
    return
        "If (" + cond.toShortString() + ") {" + trueStmt.toShortString() + "} " +
        (falseStmt != null ?
         " Else {" + falseStmt.toShortString() + "}"
         : "");
  }
}
