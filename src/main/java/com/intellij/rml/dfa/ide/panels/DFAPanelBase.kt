/*
 * Abstract disposable tool-window panel; subclasses must supply the component that receives focus,
 * and dispose does nothing.
 */
package com.intellij.rml.dfa.ide.panels

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.SimpleToolWindowPanel
import javax.swing.JComponent

abstract class DFAPanelBase : SimpleToolWindowPanel(false, true), Disposable {

  abstract fun preferredFocusedComponent(): JComponent

  override fun dispose() {

  }
}
