// Stand-in for the IDE platform (not the platform): a user action; the host lists the actions of plugin.xml in its menu.
package com.intellij.openapi.actionSystem;

public abstract class AnAction {
  public abstract void actionPerformed(AnActionEvent e);
}
