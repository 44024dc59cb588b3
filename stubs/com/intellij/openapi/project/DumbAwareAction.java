// Stand-in for the IDE platform (not the platform): an action that may run at any time (the host never indexes).
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.AnAction;

public abstract class DumbAwareAction extends AnAction {
}
