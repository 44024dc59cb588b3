/*
 * Fixpoint statement with no list of relation names. interpret walks the body with a visitor to
 * collect the names of the relations it assigns, then hands them to
 * StmtIncrementalize.runToFixpoint. The set is rebuilt on each interpret, so it follows the body
 * even after a transform.
 */
package com.intellij.rml.dfa.scripts.rml.ast;

import com.intellij.rml.dfa.Cancellation;
import com.intellij.rml.dfa.relations.IRelationsManager;
import com.intellij.rml.dfa.scripts.rml.DomainsPool;
import com.intellij.rml.dfa.scripts.rml.RuntimeVariablesManager;
import com.intellij.rml.dfa.scripts.rml.profiler.RmlProfileManager;
import com.intellij.rml.dfa.symtable.SymbolTable;
import com.intellij.rml.dfa.ui.UIInstancesProvider;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Runs the body until one run changes none of the relations it assigns.
 */
public class StmtStabilize extends Stmt {
  private Stmt body;

  public StmtStabilize(Stmt body, Context ctx) {
    super(ctx, body);
    this.body = body;
  }

  public Stmt getBody() {
    return body;
  }

  @Override
  public void accept(StmtVisitor visitor) {
    if (visitor.visitStabilizeStart(this))
      body.accept(visitor);
    visitor.visitStabilizeEnd(this);
  }

  @Override
  public Stmt transform(StmtTransformer visitor) {
    body = body.transform(visitor);
    setChildren(new QueryNode[]{body});
    return visitor.transformStabilize(this);
  }

  @Override
  public void interpret(IRelationsManager relMgr, RuntimeVariablesManager varManager, Cancellation cancellation, DomainsPool domainsPool,
                        UIInstancesProvider uiInstancesProvider, SymbolTable symbolTable, RmlProfileManager profileManager) {
    // A LinkedHashSet holds a relation assigned more than once only once, in first-assignment
    // order. If nothing is assigned, the set is empty and runToFixpoint runs the body once.
    Set<String> assigned = new LinkedHashSet<>();
    body.accept(new StmtVisitor() {
      @Override
      public boolean visitRelAssignStart(StmtRelAssign stmt) {
        assigned.add(stmt.getRelName());
        // Returning false skips the assignment's expression, which holds no statements to collect.
        return false;
      }
    });
    StmtIncrementalize.runToFixpoint(body, assigned, relMgr, varManager, cancellation, domainsPool, uiInstancesProvider, symbolTable,
                                     profileManager);
  }

  @Override
  public String toLongString() {
    return "StmtStabilize{body=" + body.toLongString() + '}';
  }
}
