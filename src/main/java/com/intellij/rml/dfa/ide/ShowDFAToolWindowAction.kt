package com.intellij.rml.dfa.ide

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager

class ShowDFAToolWindowAction : DumbAwareAction() {
    override fun actionPerformed(e: AnActionEvent) {
        e.project?.let { createOrGetClangdToolWindow(it) }
    }

    companion object {
        fun createOrGetClangdToolWindow(project: Project): ToolWindow? {
            val twManager = ToolWindowManager.getInstance(project)
            // Returns null when no tool window is registered under DFA_TOOLWINDOW_ID.
            val toolWindow = twManager.getToolWindow(DFA_TOOLWINDOW_ID) ?: return null

            toolWindow.icon = AllIcons.General.InspectionsEye
            // Panels are created only on an empty tool window, so repeated calls never add
            // duplicate tabs.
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
