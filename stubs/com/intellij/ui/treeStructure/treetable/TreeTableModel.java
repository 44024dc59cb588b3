// Stand-in for the IDE platform (not the platform): a tree whose nodes have column values; a column whose class is
// TreeTableModel shows the tree itself.
package com.intellij.ui.treeStructure.treetable;

import javax.swing.tree.TreeModel;

public interface TreeTableModel extends TreeModel {
  int getColumnCount();

  String getColumnName(int column);

  Class<?> getColumnClass(int column);

  Object getValueAt(Object node, int column);
}
