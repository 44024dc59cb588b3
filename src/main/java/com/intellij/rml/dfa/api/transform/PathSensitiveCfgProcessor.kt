/*
 * Builds a path-sensitive control flow graph in which every original CFG node becomes one or more
 * integer contexts. First it gives each node a split mode: Shrink by default, Keep for the second
 * node of each conditional jump and for nodes between a write and a read of the same variable, and
 * Split for the described split nodes and for nodes leading to a later branch on the same
 * variable. It then orders the CFG edges by topological index, keeping each loop's edges together,
 * and replays them, creating or reusing target contexts according to the mode. The contexts are
 * connected through IntGraphBuilder. The closing extension function turns the integer graph back
 * into a graph of cloned nodes.
 */
package com.intellij.rml.dfa.api.transform

import com.intellij.openapi.diagnostic.Logger
import com.intellij.rml.dfa.Cancellation
import com.intellij.rml.dfa.api.rml.DFASettings
import com.intellij.rml.dfa.summaries.DFAInternalException
import com.intellij.rml.dfa.utils.graph.CFGAlgorithms
import com.intellij.rml.dfa.utils.graph.ControlFlowGraph
import com.intellij.rml.dfa.utils.graph.Graph
import com.intellij.rml.dfa.utils.graph.IntGraphBuilder
import com.intellij.rml.dfa.utils.graph.map
import com.intellij.util.containers.MultiMap
import java.util.PriorityQueue

/**
 * Builds path-sensitive CFG for data flow analysis.
 *
 * Algorithm keeps track of visited nodes and their corresponding statement contexts
 * to create a new path-sensitive CFG graph with necessary splits.
 */
class PathSensitiveCfgProcessor<NodeT, ID>(
    private val controlFlowGraph: ControlFlowGraph<NodeT>,
    private val description: PathSensitiveCfgDescription<NodeT, ID>,
    private val nodeFactory: NodeFactory<NodeT>,
    private val contextSensitivity: Boolean,
    private val cancellation: Cancellation
) {
    /**
     * Supplies the node that stands for the extra exit context added when the exit node ends up
     * with several contexts.
     */
    fun interface NodeFactory<T> {
        fun create(): T
    }

    /**
     * Each context number is allocated to exactly one CFG node, so originalNode and
     * statementContexts are inverses of each other.
     */
    data class Result<T>(
        val pathSensitiveCfg: ControlFlowGraph<Int>,
        // original statement for each context
        val originalNode: Map<Int, T>,
        // statement to its contexts
        val statementContexts: MultiMap<T, Int>
    )

    /**
     * Modes only matter the first time an edge is replayed; every later replay of the same edge
     * uses Shrink.
     */
    private enum class SplitMode {
        // a new context for every incoming context
        Split,
        // new contexts only while the node has none
        Keep,
        // incoming contexts are mapped onto existing ones
        Shrink
    }

    /**
     * Built once over the input CFG and used for post-dominators, topological indices, back edges
     * and loop structure.
     */
    val algorithms = CFGAlgorithms(controlFlowGraph)

    /**
     * Returns null when the context count reaches DFASettings.maxContextsCnt or an index falls
     * outside the target contexts. Throws DFAInternalException when a node gets no context or the
     * start node does not get exactly one.
     */
    fun buildPathSensitiveCfgInt(): Result<NodeT>? {
        val reads = description.reads
        val branches = description.branches
        val writes = description.writes
        val splitNodes = description.splitNodes

        val stmtToBranch = MultiMap<NodeT, ID>()
        val stmtToRead = MultiMap<NodeT, ID>()
        val stmtToWrite = MultiMap<NodeT, ID>()

        (reads + branches).forEach {
            // Branch conditions count as reads, so a write that reaches a branch on the same
            // variable also marks the path between them.
            stmtToRead.putValue(it.first, it.second)
        }
        writes.forEach {
            stmtToWrite.putValue(it.first, it.second)
        }
        branches.forEach {
            stmtToBranch.putValue(it.first, it.second)
        }

        val graph = controlFlowGraph.graph

        val reachableNodes = mutableSetOf<NodeT>()

        // Depth-first marking of nodes reachable from the start node; only writes at reachable
        // nodes start a propagation below.
        fun traverseCfg(graph: Graph<NodeT>, node: NodeT) {
            if (reachableNodes.contains(node)) {
                return
            }

            reachableNodes.add(node)

            for (next in graph.get(node)) {
                traverseCfg(graph, next)
            }
        }

        traverseCfg(graph, controlFlowGraph.startNode)

        // The assignments are made in a fixed order: Keep for conditional jumps, then Split for
        // split nodes, then the writes pass, then the branches pass. Later passes can raise a mode
        // to Split, but the writes pass never lowers Split to Keep.
        val stmtSplitMode = graph.nodes().associateWith { SplitMode.Shrink }.toMutableMap()

        description.conditionalJumps.forEach {
            stmtSplitMode[it.second] = SplitMode.Keep
        }

        val postDominators = algorithms.getPostDominators()

        splitNodes.forEach {
            stmtSplitMode[it] = SplitMode.Split
        }

        // Returns whether a read of the variable is reachable from stmt without passing another
        // write of it. Every successor on such a path becomes Keep. The cache stores the result
        // together with the write that computed it; for example, if writes W1 and W2 both reach
        // node N before a read, the walk from W2 finds (N, x) cached by W1 and marks N Split.
        fun propagateWrites(
            propagatedWrites: MutableMap<Pair<NodeT, ID>, Pair<Boolean, NodeT>>,
            graph: Graph<NodeT>,
            startStmt: NodeT,
            stmt: NodeT,
            variable: ID
        ) : Boolean {
            cancellation.checkCancelled()

            val pair = propagatedWrites[stmt to variable]
            if (pair != null) {
                if (pair.first && pair.second != startStmt) {
                    stmtSplitMode[stmt] = SplitMode.Split
                }
                return pair.first
            }

            // A provisional false stops cycles. The cache is shared across writes, so a node that
            // a second write reaches and that leads to a read is marked Split above.
            propagatedWrites[stmt to variable] = false to startStmt

            // The node itself counts, so a write node that also reads the variable returns true.
            var res = stmtToRead[stmt].contains(variable)

            // Successors that write the variable again end this walk, because that write starts
            // its own walk below.
            graph.get(stmt).filter {
                !stmtToWrite[it].contains(variable)
            }.forEach {
                if (propagateWrites(propagatedWrites, graph, startStmt, it, variable)) {
                    // Keep never overwrites a Split set by split nodes or by a cache hit.
                    if (stmtSplitMode[it] != SplitMode.Split) {
                        stmtSplitMode[it] = SplitMode.Keep
                    }
                    res = true
                }
            }

            propagatedWrites[stmt to variable] = res to startStmt

            return res
        }

        val propagatedWrites = mutableMapOf<Pair<NodeT, ID>, Pair<Boolean, NodeT>>()

        writes.filter { it.first in reachableNodes }.forEach {
            propagateWrites(propagatedWrites, graph, it.first, it.first, it.second)
        }

        // Returns whether a branch on the variable is reachable from stmt without another write of
        // it, for example around a loop back to the same branch. Every successor on such a path is
        // forced to Split. The processed map is fresh for each branch.
        fun propagateCondition(
            stmtToBranch: MultiMap<NodeT, ID>,
            graph: Graph<NodeT>,
            stmtToWrite: MultiMap<NodeT, ID>,
            stmtSplitMode: MutableMap<NodeT, SplitMode>,
            stmt: NodeT,
            variable: ID,
            processed: MutableMap<NodeT, Boolean>
        ) : Boolean {
            cancellation.checkCancelled()

            processed[stmt]?.let { return it }

            processed[stmt] = false

            var res = stmtToBranch[stmt].contains(variable)

            graph.get(stmt).filter {
                !stmtToWrite[it].contains(variable)
            }.forEach {
                if (propagateCondition(stmtToBranch, graph, stmtToWrite, stmtSplitMode, it, variable, processed)) {
                    stmtSplitMode[it] = SplitMode.Split
                    res = true
                }
            }

            processed[stmt] = res

            return res
        }

        branches.forEach {
            cancellation.checkCancelled()

            val postDominator = postDominators[it.first]
            val seed = postDominator ?: it.first
            // Seeding the post-dominator as false cuts every walk there, so only nodes before the
            // paths merge are split. When there is no post-dominator, the seed is the branch
            // itself, so the call returns false at once and marks nothing.
            propagateCondition(stmtToBranch, graph, stmtToWrite, stmtSplitMode, it.first, it.second, mutableMapOf(seed to false))
        }

        // Takes forward edges smallest first by the target's topological index, then by the
        // source's. When the next edge leaves a loop entry not yet expanded, all untaken edges
        // inside that loop are ordered recursively, followed by its back edges and its condition
        // edges again.
        fun buildJumpsOrder(notTakenLoops: MutableSet<NodeT>, jumps: Collection<Pair<NodeT, NodeT>>): List<Pair<NodeT, NodeT>> {
            val basicJumpComparator: Comparator<Pair<NodeT, NodeT>> = compareBy { algorithms.topologicalIndex(it.second) }
            val jumpComparator = basicJumpComparator.thenBy { algorithms.topologicalIndex(it.first) }

            val jumpsOrder = mutableListOf<Pair<NodeT, NodeT>>()
            val notTakenForwardJumps = PriorityQueue<Pair<NodeT, NodeT>>(jumpComparator)
            val notTakenJumpsSet = jumps.toMutableSet()
            val nodeToJump = MultiMap<NodeT, Pair<NodeT, NodeT>>()
            jumps.forEach {
                nodeToJump.putValue(it.first, it)
            }

            // Back edges never enter the queue, so they appear in the order only through loop
            // handling.
            notTakenForwardJumps.addAll(notTakenJumpsSet.filter { !algorithms.isBackEdge(it) })

            while (notTakenForwardJumps.isNotEmpty()) {
                cancellation.checkCancelled()

                val nextJump = notTakenForwardJumps.peek() ?: break
                val srcNode = nextJump.first

                if (notTakenLoops.contains(srcNode)) {
                    notTakenLoops.remove(srcNode)

                    val loopNodes = algorithms.getLoopStatement(srcNode)
                    val loopJumps = loopNodes.flatMap { nodeToJump[it] }
                        .filter { notTakenJumpsSet.contains(it) && loopNodes.contains(it.first) && loopNodes.contains(it.second) }
                    val loopConditionEdges = loopJumps.filter { it.first == srcNode }
                    val loopBackEdges = loopJumps.filter { it.second == srcNode }

                    // Condition edges are placed twice: once inside the recursive order and once
                    // after the back edges. The repeat carries contexts brought back to the entry
                    // into the loop body and, as a second pass over the edge, runs in Shrink mode.
                    jumpsOrder.addAll(buildJumpsOrder(notTakenLoops, loopJumps - loopBackEdges.toSet()) + loopBackEdges + loopConditionEdges)
                    // Removing the loop's edges keeps the outer walk from emitting them a second
                    // time.
                    notTakenForwardJumps.removeAll(loopJumps)
                    notTakenJumpsSet.removeAll(loopJumps)
                } else {
                    jumpsOrder.add(nextJump)
                    notTakenForwardJumps.remove(nextJump)
                    notTakenJumpsSet.remove(nextJump)
                }
            }
            return jumpsOrder
        }

        // Shared across the recursion, so each loop entry is expanded only once, by whichever call
        // reaches it first.
        val notTakenLoops = algorithms.getLoopEntryNodes().toMutableSet()
        val jumpsInOrder = buildJumpsOrder(notTakenLoops, graph.edges())

        // Next free context number; contexts are dense from 0 to curContext - 1.
        var curContext = 0

        val statementContexts = MultiMap<NodeT, Int>()

        val processedEdges = mutableSetOf<Pair<NodeT, NodeT>>()

        val sensitiveStmtGraphBuilder = IntGraphBuilder()

        // A start context is a node even when no edge leaves it, as in a CFG of one block.
        for (node in algorithms.getStartNodes()) {
            sensitiveStmtGraphBuilder.addNode(curContext)
            statementContexts.putValue(node, curContext++)
        }

        for (edge in jumpsInOrder) {
            val (fromNode, toNode) = edge

            // Without context sensitivity every edge runs in Shrink mode, which gives each node a
            // single context.
            val splitMode = if (contextSensitivity && edge !in processedEdges) {
                stmtSplitMode[toNode]
            }
            else {
                SplitMode.Shrink
            }

            processedEdges.add(edge)

            // Snapshots are taken here; contexts created while processing this edge do not change
            // toContexts.
            val fromContexts = statementContexts[fromNode].toList()
            var toContexts = statementContexts[toNode].toList()

            val toContextsEmpty = toContexts.isEmpty()

            // A Shrink target with no contexts gets exactly one, and all incoming contexts map
            // onto it.
            if (
                splitMode == SplitMode.Shrink &&
                fromContexts.isNotEmpty() && toContextsEmpty
            ) {
                statementContexts.putValue(toNode, curContext)
                toContexts = listOf(curContext)
                curContext++
            }

            for (i in fromContexts.indices) {
                cancellation.checkCancelled()
                val fromContext = fromContexts[i]
                val toContext: Int
                // Split adds one context per incoming context while the target has at most 8. Keep
                // adds contexts only if the target had none before this edge. A self-loop never
                // adds contexts and maps onto the node's existing ones.
                if (((splitMode == SplitMode.Split && statementContexts[toNode].size <= 8) ||
                    (splitMode == SplitMode.Keep && toContextsEmpty)) && fromNode != toNode) {
                    toContext = curContext++

                    statementContexts.putValue(toNode, toContext)

                    if (curContext >= DFASettings.maxContextsCnt) {
                        LOG.warn("\$function: Too many DFA contexts used: $curContext")
                        return null
                    }
                }
                else {
                    // spread the incoming contexts evenly over the existing target contexts
                    val j = (i.toLong() * toContexts.size / fromContexts.size).toInt()
                    // This also catches an empty target list, where j = 0 equals the size.
                    if (j < 0 || j >= toContexts.size) {
                        LOG.warn("\$function: Too many DFA contexts used: $curContext")
                        return null
                    }

                    toContext = toContexts[j]
                }
                sensitiveStmtGraphBuilder.addEdge(fromContext, toContext)
            }
        }

        // Every CFG node must have received at least one context from the replay.
        if (graph.nodes().any { statementContexts[it].isEmpty() }) {
            throw DFAInternalException()
        }

        val startNodes = statementContexts[controlFlowGraph.startNode]
        val exitNodes = statementContexts[controlFlowGraph.exitNode]

        val startNode = startNodes.first()

        // Several exit contexts are joined into one new context, backed by a fresh node from
        // nodeFactory, so the result has a single exit.
        val exitNode = if (startNodes.size != 1) {
            throw DFAInternalException()
        } else if (exitNodes.size != 1) {
            curContext++.also { context ->
                sensitiveStmtGraphBuilder.addNode(context)

                val originalNode = nodeFactory.create()
                statementContexts.putValue(originalNode, context)

                exitNodes.forEach { node -> sensitiveStmtGraphBuilder.addEdge(node, context) }
            }
        } else {
            exitNodes.first()
        }

        val resultGraph: Graph<Int> = sensitiveStmtGraphBuilder.graph

        // Because each context number was allocated only once, inverting the multimap loses no
        // entry.
        val contextToOriginalStmt = statementContexts
            .entrySet()
            .flatMap { entry -> entry.value.map { it to entry.key } }
            .toMap()

        return Result(
            pathSensitiveCfg = ControlFlowGraph(resultGraph, startNode, exitNode),
            originalNode = contextToOriginalStmt,
            statementContexts = statementContexts
        )
    }

    companion object {
        private val LOG: Logger = Logger.getInstance(PathSensitiveCfgProcessor::class.java.name)
    }
}

/**
 * Gives every context its own clone of the original node and rebuilds the graph over those clones.
 * It returns the graph together with a map from each clone back to the node it was cloned from, or
 * null when the integer build fails.
 */
fun <NodeT : CloneableNode<NodeT>, ID> PathSensitiveCfgProcessor<NodeT, ID>.buildPathSensitiveCfg():
    Pair<ControlFlowGraph<NodeT>, Map<NodeT, NodeT>>? {
    val (pathSensitiveIntGraph, originalIntNode) =
        buildPathSensitiveCfgInt() ?: return null

    // Map Int nodes to NodeT nodes
    val nodeMapping = originalIntNode.mapValues { it.value.clone() }
    // The graph is mapped through the clones, so equal original nodes in different contexts become
    // distinct graph nodes.
    val pathSensitiveGraph = pathSensitiveIntGraph.map(nodeMapping)
    // nodeMapping has a clone for every key of originalIntNode, so the lookup always finds one.
    val originalNode = originalIntNode.mapKeys { nodeMapping[it.key]!! }
    return pathSensitiveGraph to originalNode
}
