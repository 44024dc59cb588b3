/*
 * Base of executable script statements, which can be visited, transformed and interpreted against
 * a relations manager and runtime variables. interpret returns nothing, so a statement acts only
 * through side effects, for example StmtAssign storing a value in the variables manager.
 */
package com.intellij.rml.dfa.scripts.rml.ast;

import com.intellij.rml.dfa.Cancellation;
import com.intellij.rml.dfa.relations.IRelationsManager;
import com.intellij.rml.dfa.scripts.rml.DomainsPool;
import com.intellij.rml.dfa.scripts.rml.PrettyPrintable;
import com.intellij.rml.dfa.scripts.rml.RuntimeVariablesManager;
import com.intellij.rml.dfa.scripts.rml.profiler.RmlProfileManager;
import com.intellij.rml.dfa.symtable.SymbolTable;
import com.intellij.rml.dfa.ui.UIInstancesProvider;

public abstract class Stmt extends QueryNode implements PrettyPrintable {
  public Stmt(Context ctx, QueryNode ... children) {
    super(ctx, children);
  }

  public abstract void accept(StmtVisitor visitor);
  /**
   * transform returns the node that replaces this one, which may be this node itself.
   */
  public abstract Stmt transform(StmtTransformer visitor);

  public abstract void interpret(IRelationsManager relMgr, RuntimeVariablesManager varManager,
                                 Cancellation cancellation, DomainsPool domainsPool, UIInstancesProvider uiInstancesProvider, SymbolTable symbolTable, RmlProfileManager profileManager);
}
