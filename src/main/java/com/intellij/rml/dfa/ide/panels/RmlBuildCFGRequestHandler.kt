/*
 * Handles a debug request by passing every function's info from the debug model to the project's
 * CFG generator, labelled with the function's string form. It then opens the generated bytes as an
 * SVG editor tab.
 */
package com.intellij.rml.dfa.ide.panels

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.rml.dfa.devtools.DFADebugModel
import com.intellij.rml.dfa.ide.DFADebugProvider
import com.intellij.rml.dfa.ide.model.DFADebugRequestConfiguration
import com.intellij.rml.dfa.ide.model.DFADebugRequestHandler
import com.intellij.testFramework.BinaryLightVirtualFile

class RmlBuildCFGRequestHandler : DFADebugRequestHandler() {
    override fun handle(debugModel: DFADebugModel, project: Project, config: DFADebugRequestConfiguration) {
        val graphGenerator = DFADebugProvider.getInstance().getCFGGenerator(project)

        for (function in debugModel.getAllFunctions()) {
            val functionInfo = debugModel.getFunctionInfo(function)
            graphGenerator.addTuples(functionInfo, function.toString())
        }

        // The image stays in memory: BinaryLightVirtualFile wraps the bytes, and no file is
        // written to disk.
        val svgFile = graphGenerator.generateFile()

        FileEditorManager.getInstance(project).openFile(
            BinaryLightVirtualFile("cfg.svg", svgFile),
            true
        )
    }
}
