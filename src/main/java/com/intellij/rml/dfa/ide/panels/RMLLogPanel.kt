/*
 * Shows a console inside a DFA tool window panel and prints log messages to it on the UI thread. A
 * message that comes with an expansion is printed as a hyperlink that opens the expansion text in
 * an in-memory plain-text editor tab, named after the message.
 */
package com.intellij.rml.dfa.ide.panels

import com.intellij.execution.filters.TextConsoleBuilderImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.rml.dfa.ide.DFA_TOOLWINDOW_ID
import com.intellij.rml.dfa.ide.getPanel
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.ModalityUiUtil
import javax.swing.JComponent

class RMLLogPanel(val project: Project) : DFAPanelBase() {
    internal val consoleView = TextConsoleBuilderImpl(project).console

    init {
        // Registering the console as a child disposable releases it together with the panel.
        Disposer.register(this, consoleView)
        (consoleView as? ConsoleViewImpl)?.editor?.settings?.isUseSoftWraps = false
        add(consoleView.component)
    }

    override fun preferredFocusedComponent(): JComponent = consoleView.preferredFocusableComponent

    fun log(message: String, expansion: String? = null) {
        // Prints at once when already on the UI thread, otherwise queues the print, so background
        // threads may call log.
        ModalityUiUtil.invokeLaterIfNeeded(ModalityState.defaultModalityState()) {
            if (expansion != null)
                consoleView.printHyperlink(message) {
                    // A link can be clicked after the project has closed, so a disposed project is
                    // skipped.
                    if (!project.isDisposed) {
                        FileEditorManager.getInstance(project).openFile(
                            LightVirtualFile(
                                message,
                                PlainTextLanguage.INSTANCE,
                                expansion
                            ), true
                        )
                    }
                }
            else {
                consoleView.print(message, ConsoleViewContentType.NORMAL_OUTPUT)
            }
        }
    }

    companion object {
        /**
         * Looks up this panel type in the DFA tool window; the result may be null.
         */
        fun getInstance(project: Project): RMLLogPanel? = getPanel(project, DFA_TOOLWINDOW_ID, RMLLogPanel::class)
    }
}
