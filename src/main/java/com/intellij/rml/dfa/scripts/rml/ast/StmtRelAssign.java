/*
 * Assignment statement. interpret binds each column name to a domain from the pool, evaluates the
 * expression, and widens its result to all the column domains. It then checks that no other domain
 * remains, orders the columns as named, and renames them to type-based domains before storing the
 * result under relName. The column bindings live in the variable manager only while this runs, and
 * the finally block removes them even if evaluation throws. Intermediate relations are killed once
 * the result has been derived, and on failure the stored relation is left as it was.
 */
package com.intellij.rml.dfa.scripts.rml.ast;

import com.intellij.rml.dfa.Cancellation;
import com.intellij.rml.dfa.domains.Domain;
import com.intellij.rml.dfa.domains.DomainType;
import com.intellij.rml.dfa.relations.IRelation;
import com.intellij.rml.dfa.relations.IRelationsManager;
import com.intellij.rml.dfa.scripts.rml.DomainsPool;
import com.intellij.rml.dfa.scripts.rml.RuntimeVariablesManager;
import com.intellij.rml.dfa.scripts.rml.profiler.ProfilePoint;
import com.intellij.rml.dfa.scripts.rml.profiler.RmlProfileManager;
import com.intellij.rml.dfa.scripts.rml.profiler.RmlProfileManagerKt;
import com.intellij.rml.dfa.summaries.DFAInternalException;
import com.intellij.rml.dfa.symtable.SymbolTable;
import com.intellij.rml.dfa.ui.UIInstancesProvider;

import java.util.Arrays;

/**
 * relName(domainNames) := expr. The names are the target's columns in order; a name the expression
 * does not constrain takes every value. The relation is stored over the domains that correspond to
 * its types, the form every stored relation has.
 */
public class StmtRelAssign extends Stmt {
  private final String relName;
  private final String[] domainNames;
  private RelExpr expr;

  public StmtRelAssign(String relName, String[] domainNames, RelExpr expr, Context ctx) {
    super(ctx, expr);
    this.relName = relName;
    this.domainNames = domainNames;
    this.expr = expr;
  }

  public String getRelName() {
    return relName;
  }

  public String[] getDomainNames() {
    return domainNames;
  }

  public RelExpr getExpr() {
    return expr;
  }

  @Override
  public void accept(StmtVisitor visitor) {
    if (visitor.visitRelAssignStart(this))
      expr.accept(visitor);
    visitor.visitRelAssignEnd(this);
  }

  @Override
  public Stmt transform(StmtTransformer visitor) {
    expr = expr.transform(visitor);
    setChildren(new QueryNode[]{expr});
    return visitor.transformRelAssign(this);
  }

  @Override
  public void interpret(IRelationsManager relMgr, RuntimeVariablesManager varManager, Cancellation cancellation, DomainsPool domainsPool,
                        UIInstancesProvider uiInstancesProvider, SymbolTable symbolTable, RmlProfileManager profileManager) {
    cancellation.checkCancelled();
    ProfilePoint stt = RmlProfileManagerKt.getProfilePoint(profileManager, relMgr);
    Domain[] domains = new Domain[domainNames.length];
    for (int i = 0; i < domains.length; i++) {
      // The pool lookup is keyed by this statement and the name. The binding is stored so that
      // expressions resolving the name through varManager.getDomain find this domain.
      domains[i] = domainsPool.getDomain(this, domainNames[i]);
      varManager.storeDomain(domainNames[i], domains[i]);
    }
    try {
      IRelation value = expr.interpret(relMgr, varManager, cancellation, domainsPool, uiInstancesProvider, symbolTable, profileManager);
      // Brings the result up to the full column list; the length check then catches domains the
      // columns don't name. For r(a, b) := (a == "null"), the result has column a only, widen adds
      // b, and 2 domains match 2 names. An expression that also used c would leave 3 domains
      // against 2 names and throw.
      IRelation full = RelExpr.widen(value, domains, relMgr, symbolTable, cancellation);
      if (full.getDomains().length != domains.length) {
        throw new DFAInternalException("Unbound variables in " + toShortString() + ": " + Arrays.toString(full.getDomains()));
      }
      // Puts the columns in the order of domainNames, so that after the rename column i gets the
      // domain for the type of name i.
      IRelation ordered = full.reorderDomains(domains);
      DomainType[] types = Arrays.stream(domains).map(Domain::getType).toArray(DomainType[]::new);
      IRelation result = ordered.fastRename(DomainType.getCorrespondingDomains(types), cancellation);
      // Widen may return its input unchanged, so full is killed only when it is a separate
      // relation; otherwise the same relation would be killed twice.
      if (full != value) full.kill();
      value.kill();
      varManager.storeRelation(relName, result);
    }
    finally {
      // Runs even when evaluation or the check throws, so column names never stay bound for later
      // statements.
      for (String name : domainNames)
        varManager.removeDomain(name);
    }
    if (profileManager != null) {
      profileManager.addDuration(this, stt, RmlProfileManagerKt.getProfilePoint(profileManager, relMgr));
    }
  }

  @Override
  public String toLongString() {
    return "StmtRelAssign{relName='" + relName + "', domainNames=" + Arrays.toString(domainNames) + ", expr=" + expr.toLongString() + '}';
  }

  @Override
  public String toShortString() {
    return relName + "(" + String.join(", ", domainNames) + ") = " + expr.toShortString();
  }
}
