/*
 * Sets up and opens the DFA tool window. The action and the factory both fill an empty window with
 * four panels (Inspector, Debug, Profiling, Log), and each panel is wrapped as content whose focus
 * target comes from the panel itself. The free helpers look up a panel by its exact class among
 * the window's contents, either to select it or to return it. They also collect the panels that
 * listen to the debug model.
 */
package com.intellij.rml.dfa.ide

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.rml.dfa.devtools.DFADebugModelListener
import com.intellij.rml.dfa.ide.panels.DFAInspectPanel
import com.intellij.rml.dfa.ide.panels.DFAPanelBase
import com.intellij.rml.dfa.ide.panels.DFAReverseDebugPanel
import com.intellij.rml.dfa.ide.panels.DfaProfilePanel
import com.intellij.rml.dfa.ide.panels.RMLLogPanel
import com.intellij.ui.content.ContentManager
import kotlin.reflect.KClass
import org.jetbrains.annotations.NonNls

class ShowDFAToolWindowAction : DumbAwareAction() {
    override fun actionPerformed(e: AnActionEvent) {
        e.project?.let { createOrGetClangdToolWindow(it) }
    }

    companion object {
        /**
         * Returns null when no window with DFA_TOOLWINDOW_ID is registered. Otherwise it sets the
         * icon, fills the window on first use, makes it available and active, and returns it.
         */
        fun createOrGetClangdToolWindow(project: Project): ToolWindow? {
            val twManager = ToolWindowManager.getInstance(project)
            val toolWindow = twManager.getToolWindow(DFA_TOOLWINDOW_ID) ?: return null

            toolWindow.icon = AllIcons.General.InspectionsEye
            // The content count check keeps a second call, or the factory, from adding the panels
            // twice.
            if (toolWindow.contentManager.contentCount == 0) {
                createDFAPanels(project, toolWindow.contentManager)
            }

            if (!toolWindow.isAvailable) {
                toolWindow.setAvailable(true)
            }
            if (!toolWindow.isActive) {
                toolWindow.activate(null)
            }

            return toolWindow
        }
    }
}

@NonNls
const val DFA_TOOLWINDOW_ID = "DFA"

/**
 * listOfNotNull drops any panel whose getInstance returns null, so the list holds between zero and
 * three listeners.
 */
fun getDebugModelListeners(project: Project): List<DFADebugModelListener> {
    return listOfNotNull(
        DFAInspectPanel.getInstance(project),
        DfaProfilePanel.getInstance(project),
        DFAReverseDebugPanel.getInstance(project)
    )
}

fun createDFAPanels(project: Project, contentManager: ContentManager) {
    val inspectPanel = DFAInspectPanel(project)
    addPanel(contentManager, inspectPanel, "Inspector")
    val debugPanel = DFAReverseDebugPanel(project)
    addPanel(contentManager, debugPanel, "Debug")
    val profilePanel = DfaProfilePanel(project)
    addPanel(contentManager, profilePanel, "Profiling")
    val rmlLogPanel = RMLLogPanel(project)
    addPanel(contentManager, rmlLogPanel, "Log")
}

/**
 * Fills the "DFA" tool window declared in plugin.xml when it is first shown, unless the panels are
 * already there.
 */
class DFAToolWindowFactory : ToolWindowFactory {
    /**
     * The count check avoids duplicate panels when ShowDFAToolWindowAction has already filled this
     * window.
     */
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        if (toolWindow.contentManager.contentCount == 0) {
            createDFAPanels(project, toolWindow.contentManager)
        }
    }
}

private fun addPanel(
    contentManager: ContentManager,
    panel: DFAPanelBase,
    displayName: String
) {
    val content =
        contentManager.factory.createContent(panel, displayName, false)
    contentManager.addContent(content)
    // The focus target is asked of the panel when the content needs it, rather than fixed when the
    // content is added.
    content.preferredFocusedComponent =
        Computable { panel.preferredFocusedComponent() }
}


fun <T : DFAPanelBase> setPanelActive(project: Project, toolwindowId: String, cls: KClass<T>) {
    val twManager = ToolWindowManager.getInstance(project)
    val toolWindow = twManager.getToolWindow(toolwindowId) ?: return

    // Matching uses the exact runtime class, so a subclass of cls is not found. If nothing
    // matches, the selection is left as it is, but the window is still activated.
    val panelContent = toolWindow.contentManager.contents.find { it.component::class == cls }
    panelContent?.let {
        toolWindow.contentManager.setSelectedContent(panelContent)
    }

    if (!toolWindow.isActive) {
        toolWindow.activate(null)
    }
}

fun <T : DFAPanelBase> getPanel(project: Project, toolwindowId: String, cls: KClass<T>): T? {
    val twManager = ToolWindowManager.getInstance(project)
    val toolWindow = twManager.getToolWindow(toolwindowId) ?: return null
    // The cast to T holds because only a component whose class equals cls passes the find.
    return toolWindow.contentManager.contents.map { it.component }.find { it::class == cls } as T?
}
