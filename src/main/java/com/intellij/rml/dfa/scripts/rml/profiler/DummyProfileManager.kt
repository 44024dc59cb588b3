/*
 * Satisfies GlobalProfileManager without recording anything: every with* call runs its block once
 * and returns its result, and starting a session keeps no state.
 */
package com.intellij.rml.dfa.scripts.rml.profiler

import com.intellij.rml.dfa.bdd.BddManager
import com.intellij.rml.dfa.scripts.rml.ast.QueryNode
import com.intellij.rml.dfa.scripts.rml.profiler.tree.IProfileNode
import com.intellij.rml.dfa.scripts.rml.profiler.tree.ProfilerNodeMetadata
import com.intellij.rml.dfa.utils.MetaInfo

/**
 * Profiling off: blocks just run and nothing is recorded.
 */
class DummyProfileManager : GlobalProfileManager {
    override fun startProfilingSession(meta: Array<ProfilerNodeMetadata>) {
    }

    /**
     * Always null, since no tree is ever built.
     */
    override fun finishProfilingSession(): IProfileNode? = null

    override fun <T> withTimeProfiling(name: String, block: () -> T): T = block()

    override fun <T> withTimeAndBddOpsProfiling(
        name: String,
        bddManager: BddManager,
        additionalData: List<MetaInfo>,
        metaInfo: List<ProfilerNodeMetadata>,
        block: () -> T
    ): T = block()

    /**
     * Passing null tells the block that its statements need not report to any profiler.
     */
    override fun <T> withRmlScriptProfiling(name: String, bddManager: BddManager, root: QueryNode, block: (RmlProfileManager?) -> T): T =
        block(null)
}
