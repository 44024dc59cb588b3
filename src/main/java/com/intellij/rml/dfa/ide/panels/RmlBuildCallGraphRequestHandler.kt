/*
 * Handles a debug request by turning the debug model's call graph into an SVG and opening it in an
 * editor tab. When the model holds no call graph, it shows an info dialog instead.
 */
package com.intellij.rml.dfa.ide.panels

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.rml.dfa.devtools.DFACallGraphGenerator
import com.intellij.rml.dfa.devtools.DFADebugModel
import com.intellij.rml.dfa.ide.model.DFADebugRequestConfiguration
import com.intellij.rml.dfa.ide.model.DFADebugRequestHandler
import com.intellij.testFramework.BinaryLightVirtualFile

class RmlBuildCallGraphRequestHandler : DFADebugRequestHandler() {
    override fun handle(debugModel: DFADebugModel, project: Project, config: DFADebugRequestConfiguration) {
        val callGraph = debugModel.callGraph
        if (callGraph != null) {
            // Passes the request's attachNodesToFiles flag to the generator, and adds the calls
            // before the SVG bytes are rendered.
            val generator = DFACallGraphGenerator(config.attachNodesToFiles, callGraph)
            generator.addCalls()
            val svgFile = generator.generateFile()
            FileEditorManager.getInstance(project).openFile(
                BinaryLightVirtualFile("call-graph.svg", svgFile),
                true
            )
        } else {
            Messages.showInfoMessage("Call graph is not available", "Call Graph")
        }
    }
}
