package com.intellij.rml.dfa.api.translator

import com.intellij.rml.dfa.api.ir.IrEnvironment
import com.intellij.rml.dfa.api.ir.ast.IrTopLevelDecl

/**
 * Gives the names that one top-level declaration brings into scope. A builder set in
 * AnalysisOptions.environmentBuilder adds to the default one.
 */
interface IrEnvironmentBuilder {
    fun buildEnvironment(decl: IrTopLevelDecl): IrEnvironment
}
