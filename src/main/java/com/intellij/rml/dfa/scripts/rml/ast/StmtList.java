/*
 * Sequence statement. interpret runs each statement in list order and checks cancellation before
 * each one, so a later statement sees the relations stored by earlier ones. accept has no start or
 * end hooks of its own, so visitors see the statements directly. transform rewrites the elements
 * in place before calling transformList.
 */
package com.intellij.rml.dfa.scripts.rml.ast;

import com.intellij.rml.dfa.Cancellation;
import com.intellij.rml.dfa.relations.IRelationsManager;
import com.intellij.rml.dfa.scripts.rml.DomainsPool;
import com.intellij.rml.dfa.scripts.rml.RuntimeVariablesManager;
import com.intellij.rml.dfa.scripts.rml.profiler.RmlProfileManager;
import com.intellij.rml.dfa.symtable.SymbolTable;
import com.intellij.rml.dfa.ui.UIInstancesProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Statements run in order.
 */
public class StmtList extends Stmt {
  private final List<Stmt> statements;

  public StmtList(List<Stmt> statements, Context ctx) {
    super(ctx, statements.toArray(new QueryNode[0]));
    // A private copy, so the caller's list is unaffected when transform replaces elements in
    // place.
    this.statements = new ArrayList<>(statements);
  }

  public List<Stmt> getStatements() {
    return statements;
  }

  @Override
  public void accept(StmtVisitor visitor) {
    for (Stmt statement : statements)
      statement.accept(visitor);
  }

  @Override
  public Stmt transform(StmtTransformer visitor) {
    statements.replaceAll(statement -> statement.transform(visitor));
    // After the elements are replaced, the base class's child array is rebuilt from them so both
    // stay in step.
    setChildren(statements.toArray(new QueryNode[0]));
    return visitor.transformList(this);
  }

  @Override
  public void interpret(IRelationsManager relMgr, RuntimeVariablesManager varManager, Cancellation cancellation, DomainsPool domainsPool,
                        UIInstancesProvider uiInstancesProvider, SymbolTable symbolTable, RmlProfileManager profileManager) {
    // An empty list runs nothing, and toShortString then gives an empty string.
    for (Stmt statement : statements) {
      cancellation.checkCancelled();
      statement.interpret(relMgr, varManager, cancellation, domainsPool, uiInstancesProvider, symbolTable, profileManager);
    }
  }

  @Override
  public String toLongString() {
    return "StmtList{" + statements.stream().map(Stmt::toLongString).collect(Collectors.joining(", ")) + '}';
  }

  @Override
  public String toShortString() {
    return statements.stream().map(Stmt::toShortString).collect(Collectors.joining("; "));
  }
}
