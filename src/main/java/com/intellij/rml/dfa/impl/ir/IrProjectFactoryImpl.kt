/*
 * Creates an IrProjectImpl over the given declarations, which builds its call graph on
 * construction.
 */
package com.intellij.rml.dfa.impl.ir

import com.intellij.rml.dfa.api.ir.IrProjectFactory
import com.intellij.rml.dfa.api.ir.ast.IrTopLevelDecl

internal class IrProjectFactoryImpl : IrProjectFactory {
    override fun getProject(declarations: List<IrTopLevelDecl>) = IrProjectImpl(declarations)
}
