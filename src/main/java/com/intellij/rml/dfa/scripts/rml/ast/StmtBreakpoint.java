/*
 * Marks a break point in a script. Interpreting it only logs a warning and leaves relations and
 * variables untouched. accept does nothing and transform returns the node unchanged.
 */
package com.intellij.rml.dfa.scripts.rml.ast;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.rml.dfa.Cancellation;
import com.intellij.rml.dfa.relations.IRelationsManager;
import com.intellij.rml.dfa.scripts.rml.DomainsPool;
import com.intellij.rml.dfa.scripts.rml.RuntimeVariablesManager;
import com.intellij.rml.dfa.scripts.rml.profiler.RmlProfileManager;
import com.intellij.rml.dfa.symtable.SymbolTable;
import com.intellij.rml.dfa.ui.UIInstancesProvider;

public class StmtBreakpoint extends Stmt {
  /**
   * The logger is keyed by the class name and is shared by all break points.
   */
  private static final Logger LOG = Logger.getInstance(StmtBreakpoint.class.getName());

  public StmtBreakpoint(Context ctx) {
    super(ctx);
  }

  @Override
  public String toLongString() {
    return "Break point";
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
    // The same fixed message is logged for every break point, with no location or state attached.
    LOG.warn("Break point");
  }
}
