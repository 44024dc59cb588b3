/*
 * Console that writes its output into the tool window's log panel, looking the panel up again on
 * every call. When that panel is absent the output is dropped, and null strings are ignored.
 */
package com.intellij.rml.dfa.ide

import com.intellij.openapi.project.Project
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.domains.DomainType
import com.intellij.rml.dfa.ide.panels.RMLLogPanel
import com.intellij.rml.dfa.ui.console.Console

class ToolwindowConsole(val project: Project) : Console {
    override fun print(str: String?) {
        str?.let { RMLLogPanel.getInstance(project)?.log(it) }
    }

    override fun println() {
        RMLLogPanel.getInstance(project)?.log("\n")
    }

    override fun println(str: String?) {
        str?.let { RMLLogPanel.getInstance(project)?.log(it + "\n") }
    }

    /**
     * Logs the attribute's text and returns its length as the printed width.
     */
    override fun printAttribute(attribute: Attribute, domainType: DomainType, varDependencies: List<Int>?): Int {
        RMLLogPanel.getInstance(project)?.log(attribute.toString())
        return attribute.toString().length
    }

    override fun getContent(): String {
        return ""
    }
}
