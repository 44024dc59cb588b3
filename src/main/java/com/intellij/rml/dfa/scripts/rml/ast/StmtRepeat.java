/*
 * Fixed-count loop. interpret runs the body count times and checks cancellation before each pass,
 * so a count of zero or below never runs it. Unlike StmtStabilize, it ignores whether relations
 * change. accept uses the start hook's result to decide whether to visit the body, and transform
 * rewrites the body before calling transformRepeat.
 */
package com.intellij.rml.dfa.scripts.rml.ast;

import com.intellij.rml.dfa.Cancellation;
import com.intellij.rml.dfa.relations.IRelationsManager;
import com.intellij.rml.dfa.scripts.rml.DomainsPool;
import com.intellij.rml.dfa.scripts.rml.RuntimeVariablesManager;
import com.intellij.rml.dfa.scripts.rml.profiler.RmlProfileManager;
import com.intellij.rml.dfa.symtable.SymbolTable;
import com.intellij.rml.dfa.ui.UIInstancesProvider;

/**
 * Runs the body count times.
 */
public class StmtRepeat extends Stmt {
  private final int count;
  private Stmt body;

  public StmtRepeat(int count, Stmt body, Context ctx) {
    super(ctx, body);
    this.count = count;
    this.body = body;
  }

  public int getCount() {
    return count;
  }

  public Stmt getBody() {
    return body;
  }

  @Override
  public void accept(StmtVisitor visitor) {
    if (visitor.visitRepeatStart(this))
      body.accept(visitor);
    visitor.visitRepeatEnd(this);
  }

  @Override
  public Stmt transform(StmtTransformer visitor) {
    body = body.transform(visitor);
    // Refreshes the base class's children after the body is replaced, so both refer to the same
    // statement.
    setChildren(new QueryNode[]{body});
    return visitor.transformRepeat(this);
  }

  @Override
  public void interpret(IRelationsManager relMgr, RuntimeVariablesManager varManager, Cancellation cancellation, DomainsPool domainsPool,
                        UIInstancesProvider uiInstancesProvider, SymbolTable symbolTable, RmlProfileManager profileManager) {
    for (int i = 0; i < count; i++) {
      cancellation.checkCancelled();
      body.interpret(relMgr, varManager, cancellation, domainsPool, uiInstancesProvider, symbolTable, profileManager);
    }
  }

  @Override
  public String toLongString() {
    return "StmtRepeat{count=" + count + ", body=" + body.toLongString() + '}';
  }
}
