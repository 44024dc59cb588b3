package com.intellij.rml.dfa.scripts.rml.profiler

import com.intellij.rml.dfa.bdd.BddManager
import com.intellij.rml.dfa.relations.IRelationsManager
import com.intellij.rml.dfa.scripts.rml.ast.QueryNode
import com.intellij.rml.dfa.scripts.rml.profiler.tree.ProfileData
import com.intellij.rml.dfa.scripts.rml.profiler.tree.ProfileNode
import com.intellij.rml.dfa.scripts.rml.profiler.tree.plus
import java.util.IdentityHashMap

/**
 * Sums the cost of each statement of one script run, keyed by the AST node itself.
 */
class RmlProfileManager {
    private val costs = IdentityHashMap<QueryNode, ProfileData>()

    fun addDuration(node: QueryNode, start: ProfilePoint, end: ProfilePoint) {
        val cost = end - start
        costs.merge(node, ProfileData("", cost.millis, cost.opCnt, cost.memBytes, 1), ProfileData::plus)
    }

    /**
     * Nodes mirroring the children of root, labelled by toShortString and identified by their
     * index among their siblings. Subtrees where nothing was measured are left out.
     */
    internal fun profileTree(root: QueryNode): List<ProfileNode> =
        root.children.withIndex().mapNotNull { (index, child) -> child?.let { profileNode(it, index) } }

    private fun profileNode(node: QueryNode, index: Int): ProfileNode? {
        val childNodes = profileTree(node)
        val cost = costs[node]
        if (cost == null && childNodes.isEmpty()) return null
        val data = ProfileData(node.toShortString(), cost?.time, cost?.bddOpsCnt, cost?.bddMemByte, cost?.invocations)
        return ProfileNode(index, data).apply { children.addAll(childNodes) }
    }
}

/**
 * A null manager means profiling is off, so ZERO is returned without reading the BDD manager.
 */
fun RmlProfileManager?.getProfilePoint(relationsManager: IRelationsManager): ProfilePoint {
    if (this == null)
        return ProfilePoint.ZERO
    return getProfilePoint(relationsManager.bddManager)
}

internal fun getProfilePoint(bddManager: BddManager): ProfilePoint {
    return ProfilePoint(
        System.currentTimeMillis(),
        bddManager.operationsCnt,
        bddManager.memoryStat.amortizedTotalBytes
    )
}

/**
 * Gives the delta since start; e.g. millis 1500 minus 1200 yields 300.
 */
operator fun ProfilePoint.minus(start: ProfilePoint) =
    ProfilePoint(
        millis - start.millis,
        opCnt - start.opCnt,
        memBytes - start.memBytes
    )
