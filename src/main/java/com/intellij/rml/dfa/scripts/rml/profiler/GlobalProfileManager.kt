package com.intellij.rml.dfa.scripts.rml.profiler

import com.intellij.rml.dfa.bdd.BddManager
import com.intellij.rml.dfa.scripts.rml.ast.QueryNode
import com.intellij.rml.dfa.scripts.rml.profiler.tree.IProfileNode
import com.intellij.rml.dfa.scripts.rml.profiler.tree.ProfilerNodeMetadata
import com.intellij.rml.dfa.utils.MetaInfo

/**
 * Profiles named steps of one session. Each with* call runs its block as a step nested in the
 * step that is running on the same thread, and returns the block's result.
 */
interface GlobalProfileManager {
    /**
     * meta tags the session's root node, e.g. FUNCTION_SET when each top step is one function.
     */
    fun startProfilingSession(meta: Array<ProfilerNodeMetadata>)

    /**
     * The root of the recorded tree, or null when nothing is recorded.
     */
    fun finishProfilingSession(): IProfileNode?

    fun <T> withTimeProfiling(name: String, block: () -> T): T

    fun <T> withTimeAndBddOpsProfiling(
        name: String,
        bddManager: BddManager,
        additionalData: List<MetaInfo> = emptyList(),
        metaInfo: List<ProfilerNodeMetadata> = emptyList(),
        block: () -> T
    ): T

    /**
     * The block gets the RmlProfileManager that the statements of root report to, or null when
     * they need not report.
     */
    fun <T> withRmlScriptProfiling(name: String, bddManager: BddManager, root: QueryNode, block: (RmlProfileManager?) -> T): T
}
