package com.intellij.rml.dfa.scripts.rml.profiler

import com.intellij.rml.dfa.bdd.BddManager
import com.intellij.rml.dfa.scripts.rml.ast.QueryNode
import com.intellij.rml.dfa.scripts.rml.profiler.tree.IProfileNode
import com.intellij.rml.dfa.scripts.rml.profiler.tree.ProfileData
import com.intellij.rml.dfa.scripts.rml.profiler.tree.ProfileNode
import com.intellij.rml.dfa.scripts.rml.profiler.tree.ProfilerNodeMetadata
import com.intellij.rml.dfa.scripts.rml.profiler.tree.addOrMerge
import com.intellij.rml.dfa.utils.MetaInfo

/**
 * Records a tree of steps with their time, BDD operations, BDD memory and invocations. Steps may
 * run on several threads at once: each thread nests its steps in its own running step, and a
 * finished step is added to its parent under a lock. Under a parent tagged FUNCTION_SET every
 * step is a child of its own; elsewhere the steps of one name are merged into one child.
 */
class GlobalProfileManagerImpl : GlobalProfileManager {
    @Volatile
    private var session: ProfileNode? = null
    private var sessionStart = 0L
    private val runningSteps = ThreadLocal.withInitial { ArrayDeque<ProfileNode>() }

    override fun startProfilingSession(meta: Array<ProfilerNodeMetadata>) {
        sessionStart = System.currentTimeMillis()
        session = ProfileNode("session", null, meta.toSet())
    }

    override fun finishProfilingSession(): IProfileNode? {
        val root = session ?: return null
        session = null
        root.profileData = ProfileData("Profiling session", System.currentTimeMillis() - sessionStart)
        return root
    }

    override fun <T> withTimeProfiling(name: String, block: () -> T): T =
        step(name, null, emptyList(), emptyList(), block) { }

    override fun <T> withTimeAndBddOpsProfiling(
        name: String,
        bddManager: BddManager,
        additionalData: List<MetaInfo>,
        metaInfo: List<ProfilerNodeMetadata>,
        block: () -> T
    ): T = step(name, bddManager, additionalData, metaInfo, block) { }

    override fun <T> withRmlScriptProfiling(name: String, bddManager: BddManager, root: QueryNode, block: (RmlProfileManager?) -> T): T {
        if (session == null) return block(null)
        val rmlProfileManager = RmlProfileManager()
        return step(name, bddManager, emptyList(), emptyList(), { block(rmlProfileManager) }) { node ->
            node.children.addAll(rmlProfileManager.profileTree(root))
        }
    }

    private fun <T> step(
        name: String,
        bddManager: BddManager?,
        additionalData: List<MetaInfo>,
        metaInfo: List<ProfilerNodeMetadata>,
        block: () -> T,
        addChildren: (ProfileNode) -> Unit
    ): T {
        val steps = runningSteps.get()
        val parent = steps.lastOrNull() ?: session ?: return block()
        val perCall = ProfilerNodeMetadata.FUNCTION_SET in parent.metaInfo
        val node = ProfileNode(if (perCall) Any() else name, null, metaInfo.toSet())
        val point = { if (bddManager != null) getProfilePoint(bddManager) else ProfilePoint(System.currentTimeMillis(), 0, 0) }
        val start = point()
        steps.addLast(node)
        try {
            return block()
        }
        finally {
            steps.removeLast()
            val cost = point() - start
            node.profileData = ProfileData(
                name,
                cost.millis,
                cost.opCnt.takeIf { bddManager != null },
                cost.memBytes.takeIf { bddManager != null },
                1,
                additionalData.toMutableList()
            )
            addChildren(node)
            // A per-call node's relativeId is new, so it is always added.
            synchronized(parent) { parent.addOrMerge(node) }
        }
    }
}
