// Stand-in for the IDE platform (not the platform): a tree; its top nodes have expand handles also when the root is
// hidden.
package com.intellij.ui.treeStructure;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class Tree extends JTree {
  public Tree(TreeModel model) {
    super(model);
    setShowsRootHandles(true);
  }
}
