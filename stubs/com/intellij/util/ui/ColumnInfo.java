// Stand-in for the IDE platform (not the platform): a column of a table of items.
package com.intellij.util.ui;

import javax.swing.JTable;

public abstract class ColumnInfo<Item, Aspect> {
  private final String name;

  public ColumnInfo(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public abstract Aspect valueOf(Item item);

  public Class<?> getColumnClass() {
    return String.class;
  }

  /** The fixed width of the column, or -1 to let the table size it. */
  public int getWidth(JTable table) {
    return -1;
  }
}
