package com.intellij.rml.dfa.scripts.rml.ast;

import com.intellij.openapi.util.Ref;

/**
 * What a node is built in: the counter that numbers the AST nodes. One counter is shared by all the
 * scripts of one compiler, so node ids (and the result cache names made from them) stay unique.
 */
public class Context {
  private final Ref<Integer> astNodeCounter;

  public Context(Ref<Integer> astNodeCounter) {
    this.astNodeCounter = astNodeCounter;
  }

  /**
   * Returns the current value and increments the counter.
   */
  public int nextAstNodeId() {
    int id = astNodeCounter.get();
    astNodeCounter.set(id + 1);
    return id;
  }
}
