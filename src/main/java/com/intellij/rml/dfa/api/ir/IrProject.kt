/*
 * Lets callers walk a whole program with a visitor, rewrite its statements and look up the targets
 * of virtual calls through one interface.
 */
package com.intellij.rml.dfa.api.ir

import com.intellij.rml.dfa.api.ir.ast.IrFunctionID
import com.intellij.rml.dfa.api.ir.ast.IrStatement
import com.intellij.rml.dfa.api.ir.ast.IrTopLevelDecl
import com.intellij.rml.dfa.api.ir.ast.IrVirtualCallStmt
import com.intellij.rml.dfa.api.ir.ast.IrVisitor
import com.intellij.rml.dfa.utils.graph.Graph

/**
 * A whole program: its declarations and the call graph between its functions.
 */
interface IrProject {
    val declarations: List<IrTopLevelDecl>

    val callGraph: Graph<IrFunctionID>

    fun accept(visitor: IrVisitor)

    fun acceptChildren(visitor: IrVisitor)

    /**
     * Takes a function from statement to statement; the rewritten program is the IrProject this
     * returns.
     */
    fun mutate(stmtMutator: (IrStatement) -> IrStatement): IrProject

    fun getTargetsOfVirtualCall(callStmt: IrVirtualCallStmt): List<IrFunctionID>
}
