// Stand-in for the IDE platform (not the platform): a tree model whose columns are ColumnInfos of the nodes.
package com.intellij.ui.treeStructure.treetable;

import com.intellij.util.ui.ColumnInfo;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ListTreeTableModelOnColumns extends DefaultTreeModel implements TreeTableModel {
  private final ColumnInfo[] columns;

  public ListTreeTableModelOnColumns(TreeNode root, ColumnInfo[] columns) {
    super(root);
    this.columns = columns;
  }

  public ColumnInfo[] getColumns() {
    return columns;
  }

  @Override
  public int getColumnCount() {
    return columns.length;
  }

  @Override
  public String getColumnName(int column) {
    return columns[column].getName();
  }

  @Override
  public Class<?> getColumnClass(int column) {
    return columns[column].getColumnClass();
  }

  @Override
  public Object getValueAt(Object node, int column) {
    return columns[column].valueOf(node);
  }
}
