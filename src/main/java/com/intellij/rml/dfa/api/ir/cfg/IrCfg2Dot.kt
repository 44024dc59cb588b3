/*
 * Renders an IrCfg as a DOT graph: each block becomes a boxed node keyed by its graph id and
 * labeled with entry/exit markers, its text and any terminator condition, and each edge is labeled
 * true or false when it matches the source block's terminator branch.
 */
package com.intellij.rml.dfa.api.ir.cfg

import com.intellij.rml.dfa.devtools.picasso.dot.DotGraph
import com.intellij.rml.dfa.devtools.picasso.dot.Edge

fun IrCfg.convert2dot(): DotGraph {
    val dotGraph = DotGraph("cfg")
    for (node in graph.nodes()) {
        val nodeId: Int = graph.getIdByNode(node)
        val dotNode = dotGraph.node(nodeId)
        val label =
            buildString {
                if (node == cfg.startNode) {
                    append("ENTER NODE").append('\n')
                }
                if (node == cfg.exitNode) {
                    append("EXIT NODE").append('\n')
                }
                append("$node")
                terminators[node]?.let{
                    append('\n')
                    append("TERMINATOR: ${it.condition}")
                }
            }
        dotNode.set("label", label)
        dotNode.set("shape", "box")
    }

    for ((v, to) in graph.edges()) {
        val edge: Edge = dotGraph.edgeTo(graph.getIdByNode(v), graph.getIdByNode(to))
        if (terminators[v]?.trueBranch == to) {
            edge.set("label", "true")
        }
        // When both branches lead to the same block, this later set wins and the edge reads false.
        if (terminators[v]?.falseBranch == to) {
            edge.set("label", "false")
        }
    }

    return dotGraph
}
