/*
 * Runs one compiled RML statement as a script. Each run first resets the iteration counter of
 * every single-attribute expression in the tree. It then builds a fresh runtime variables manager
 * from the static one, interprets the statement, stores the output relations and notifies
 * listeners, in that order. Because the runtime manager is created anew for every run, relation
 * values from one run do not pass to the next through it.
 */
package com.intellij.rml.dfa.scripts.rml

import com.intellij.rml.dfa.Cancellation
import com.intellij.rml.dfa.RMLOptions
import com.intellij.rml.dfa.relations.IRelationsManager
import com.intellij.rml.dfa.repositories.RelationsRepository
import com.intellij.rml.dfa.scripts.Script
import com.intellij.rml.dfa.scripts.rml.ast.RelExprSingleAttribute
import com.intellij.rml.dfa.scripts.rml.ast.Stmt
import com.intellij.rml.dfa.scripts.rml.ast.StmtVisitor
import com.intellij.rml.dfa.scripts.rml.profiler.GlobalProfileManager
import com.intellij.rml.dfa.symtable.SymbolTable
import com.intellij.rml.dfa.ui.UIInstancesProvider

class RMLScriptDSL(
    private val name: String,
    val statement: Stmt,
    val domainsPool: BruteForceDomainsPool,
    val staticManager: VariablesManager
) : Script {
    /**
     * Called only after interpretation and output storage have finished, so a listener sees the
     * final runtime relations.
     */
    interface Listener {
        fun finished(manager: RuntimeVariablesManager)
    }

    val listeners: MutableList<Listener> = mutableListOf()

    override fun getName(): String = name

    override fun run(relationsRepository: RelationsRepository?,
                     relationsManager: IRelationsManager,
                     symbolTable: SymbolTable,
                     options: RMLOptions,
                     cancellation: Cancellation,
                     uiInstancesProvider: UIInstancesProvider,
                     profileManager: GlobalProfileManager) {
        // The resets must happen before interpretation, or counters left over from a previous run
        // would carry into this one.
        statement.accept(object : StmtVisitor() {
            override fun visitSingleAttribute(expr: RelExprSingleAttribute) {
                expr.resetCurIteration()
            }
        })

        // Construction is profiled apart from interpretation, under the script name with an
        // "-init" suffix.
        val runtimeManager = profileManager.withTimeAndBddOpsProfiling(
            "$name-init",
            relationsManager.getBDDManager()
        ) {
            RuntimeVariablesManager(relationsRepository, options, staticManager, relationsManager, cancellation)
        }

        profileManager.withRmlScriptProfiling(
            name,
            relationsManager.getBDDManager(),
            statement
        ) {
            // The profiling block's argument is passed through as the last argument of interpret.
            statement.interpret(
                relationsManager, runtimeManager, cancellation, domainsPool, uiInstancesProvider, symbolTable, it
            )
        }

        runtimeManager.storeOutputRelations(options, cancellation)

        for (listener in listeners) {
            listener.finished(runtimeManager)
        }
    }

    override fun toString(): String {
        return name
    }
}
