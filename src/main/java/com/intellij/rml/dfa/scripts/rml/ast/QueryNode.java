package com.intellij.rml.dfa.scripts.rml.ast;

import com.intellij.rml.dfa.scripts.rml.PrettyPrintable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A node of the RML tree: statements and relation expressions. The id is drawn from the context
 * when the node is built; the children are the sub-nodes the profiler and the semi-naive analysis
 * walk.
 */
public abstract class QueryNode implements PrettyPrintable {
  private final int astNodeId;
  private QueryNode[] children;

  protected QueryNode(Context ctx, QueryNode... children) {
    this.astNodeId = ctx.nextAstNodeId();
    this.children = children;
  }

  public int getAstNodeId() {
    return astNodeId;
  }

  public List<QueryNode> getChildren() {
    return Collections.unmodifiableList(Arrays.asList(children));
  }

  public void setChildren(QueryNode[] children) {
    this.children = children;
  }
}
