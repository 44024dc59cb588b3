/*
 * Evaluates an expression and stores its value under a variable name in the runtime variables
 * manager. accept does nothing and transform returns the node unchanged, so visitors and
 * transformers stop here.
 */
package com.intellij.rml.dfa.scripts.rml.ast;

import com.intellij.rml.dfa.Cancellation;
import com.intellij.rml.dfa.relations.IRelationsManager;
import com.intellij.rml.dfa.scripts.rml.DomainsPool;
import com.intellij.rml.dfa.scripts.rml.RuntimeVariablesManager;
import com.intellij.rml.dfa.scripts.rml.profiler.RmlProfileManager;
import com.intellij.rml.dfa.symtable.SymbolTable;
import com.intellij.rml.dfa.ui.UIInstancesProvider;

public class StmtAssign extends Stmt {
  private final String varname;
  private final Expr expr;

  public StmtAssign(String varname, Expr expr, Context ctx) {
    super(ctx);
    this.varname = varname;
    this.expr = expr;
  }

  @Override
  public void accept(StmtVisitor visitor) {}

  @Override
  public Stmt transform(StmtTransformer visitor) {
    return this;
  }

  @Override
  public void interpret(IRelationsManager relMgr, RuntimeVariablesManager varManager,
                        Cancellation cancellation, DomainsPool domainsPool, UIInstancesProvider uiInstancesProvider,
                        SymbolTable symbolTable, RmlProfileManager profileManager) {
    // Cancellation is checked before evaluation, so a cancelled run stops before the variable is
    // overwritten.
    cancellation.checkCancelled();
    // The expression's interpret takes no profile manager, so this assignment records no profiling
    // time.
    varManager.storeVariable(varname, expr.interpret(relMgr, varManager, cancellation, domainsPool, uiInstancesProvider, symbolTable));
  }

  @Override
  public String toLongString() {
    // The expression is rendered with its own long form.
    return  "StmtAssign{" +
        "varname='" + varname + '\'' +
        ", expr=" + expr.toLongString() +
        '}';
  }
}
