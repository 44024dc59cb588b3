/*
 * Fixpoint loop statement. interpret runs init once, then hands loop to runToFixpoint.
 * runToFixpoint reads the named relations before each pass and compares them with the values after
 * it, repeating until a pass changes none. StmtStabilize reuses runToFixpoint with names gathered
 * from its own body. There is no cap on the number of passes: the only exits are a pass with no
 * change and the cancellation check made before each pass.
 */
package com.intellij.rml.dfa.scripts.rml.ast;

import com.intellij.rml.dfa.Cancellation;
import com.intellij.rml.dfa.relations.IRelation;
import com.intellij.rml.dfa.relations.IRelationsManager;
import com.intellij.rml.dfa.scripts.rml.DomainsPool;
import com.intellij.rml.dfa.scripts.rml.RuntimeVariablesManager;
import com.intellij.rml.dfa.scripts.rml.profiler.RmlProfileManager;
import com.intellij.rml.dfa.symtable.SymbolTable;
import com.intellij.rml.dfa.ui.UIInstancesProvider;
import com.intellij.rml.dfa.scripts.rml.profiler.ProfilePoint;
import com.intellij.rml.dfa.scripts.rml.profiler.RmlProfileManagerKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Runs init once, then loop again and again until an iteration leaves every one of relations as it
 * was (the fixpoint).
 */
public class StmtIncrementalize extends Stmt {
  /**
   * A copy with a fixed order, so the index-based comparison in runToFixpoint lines up and later
   * changes to the caller's collection have no effect.
   */
  private final List<String> relations;
  private Stmt init;
  private Stmt loop;

  public StmtIncrementalize(Collection<String> relations, Stmt init, Stmt loop, Context ctx) {
    // init and loop are registered as this node's children; transform later replaces both.
    super(ctx, init, loop);
    this.relations = new ArrayList<>(relations);
    this.init = init;
    this.loop = loop;
  }

  public Collection<String> getRelations() {
    return relations;
  }

  public Stmt getInit() {
    return init;
  }

  public Stmt getLoop() {
    return loop;
  }

  @Override
  public void accept(StmtVisitor visitor) {
    if (visitor.visitIncrementalizeStart(this)) {
      init.accept(visitor);
      loop.accept(visitor);
    }
    visitor.visitIncrementalizeEnd(this);
  }

  @Override
  public Stmt transform(StmtTransformer visitor) {
    init = init.transform(visitor);
    loop = loop.transform(visitor);
    setChildren(new QueryNode[]{init, loop});
    return visitor.transformIncrementalize(this);
  }

  @Override
  public void interpret(IRelationsManager relMgr, RuntimeVariablesManager varManager, Cancellation cancellation, DomainsPool domainsPool,
                        UIInstancesProvider uiInstancesProvider, SymbolTable symbolTable, RmlProfileManager profileManager) {
    ProfilePoint stt = RmlProfileManagerKt.getProfilePoint(profileManager, relMgr);
    init.interpret(relMgr, varManager, cancellation, domainsPool, uiInstancesProvider, symbolTable, profileManager);
    runToFixpoint(loop, relations, relMgr, varManager, cancellation, domainsPool, uiInstancesProvider, symbolTable, profileManager);
    if (profileManager != null) {
      profileManager.addDuration(this, stt, RmlProfileManagerKt.getProfilePoint(profileManager, relMgr));
    }
  }

  /**
   * Runs body until one run changes none of the relations.
   */
  static void runToFixpoint(Stmt body, Collection<String> relations, IRelationsManager relMgr, RuntimeVariablesManager varManager,
                            Cancellation cancellation, DomainsPool domainsPool, UIInstancesProvider uiInstancesProvider,
                            SymbolTable symbolTable, RmlProfileManager profileManager) {
    // Starts true so the body runs at least once. With an empty relation list, nothing can count
    // as a change and the loop stops after one pass.
    boolean changed = true;
    while (changed) {
      cancellation.checkCancelled();
      // Filled in the same order as relations, so entry i is the value the relation with name i
      // had before the pass.
      List<IRelation> before = new ArrayList<>();
      for (String name : relations)
        before.add(varManager.getRelation(name, cancellation));
      body.interpret(relMgr, varManager, cancellation, domainsPool, uiInstancesProvider, symbolTable, profileManager);
      changed = false;
      int i = 0;
      for (String name : relations) {
        // Every relation is checked, with no early exit. With relations [a, b], a pass that
        // changes only b sets changed, so another pass runs; the pass after that, if it changes
        // neither, ends the loop.
        if (!varManager.getRelation(name, cancellation).equals(before.get(i++)))
          changed = true;
      }
    }
  }

  @Override
  public String toLongString() {
    return "StmtIncrementalize{relations=" + relations + ", init=" + init.toLongString() + ", loop=" + loop.toLongString() + '}';
  }

  @Override
  public String toShortString() {
    return "Incrementalize(" + String.join(", ", relations) + ")";
  }
}
