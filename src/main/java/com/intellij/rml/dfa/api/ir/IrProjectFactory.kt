/*
 * Builds an IrProject from top-level declarations; getInstance hands out a new
 * IrProjectFactoryImpl on each call.
 */
package com.intellij.rml.dfa.api.ir

import com.intellij.rml.dfa.api.ir.ast.IrTopLevelDecl
import com.intellij.rml.dfa.impl.ir.IrProjectFactoryImpl

interface IrProjectFactory {
    fun getProject(declarations: List<IrTopLevelDecl>): IrProject

    companion object {
        fun getInstance(): IrProjectFactory = IrProjectFactoryImpl()
    }
}
