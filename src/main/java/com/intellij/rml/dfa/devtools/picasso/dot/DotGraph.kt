/*
 * Builds Graphviz DOT text in memory. Nodes, edges and clusters are created on first request and
 * reused after, each held in an insertion-ordered map, so build writes them in creation order.
 */
package com.intellij.rml.dfa.devtools.picasso.dot

open class DotGraph(val name: String) {
  open val kind = "digraph"
  private val nodes = mutableMapOf<String, Node>()
  private val edges = mutableMapOf<Pair<String, String>, Edge>()
  private val clusters = mutableMapOf<String, DotSubGraph>()
  private val attributes = mutableMapOf<String, String>()

  fun node(id: Int): Node {
    val idStr = id.toString()

    var node = nodes[idStr]
    if (node == null) {
      // Only each cluster's own nodes are searched, not clusters nested inside them; a miss
      // creates the node at this level.
      for (cluster in clusters.values) {
        node = (cluster as DotGraph).nodes[idStr]
        if (node != null) {
          break
        }
      }
    }

    if (node == null) {
      val created = Node(idStr)
      nodes[idStr] = created
      return created
    }

    return node
  }

  fun Int.edgeTo(otherId: Int): Edge {
    return node(this).edgeTo(node(otherId))
  }

  @JvmName("edge")
  fun edgeTo(fromId: Int, toId: Int): Edge = fromId.edgeTo(toId)

  /**
   * Keyed by the id pair, so repeating an edge returns the same Edge and its attributes; the
   * reverse direction is a separate edge.
   */
  private fun Node.edgeTo(other: Node) = edges.getOrPut(Pair(id, other.id)) {
    Edge(id, other.id)
  }

  fun cluster(name: String): DotSubGraph {
    return clusters.getOrPut(name) {
      DotSubGraph(name)
    }
  }

  fun setAttribute(attribute: String, value: String) {
    attributes[attribute] = value
  }

  /**
   * Writes header, nodes, clusters one level deeper, edges, then graph attributes. Example: node 3
   * with only label x prints 3[label="x"]; more attributes join with a comma and space.
   */
  fun build(indent: Int = 0): String {
    val builder = StringBuilder()
    builder.appendLineWithIndent(indent, "$kind $name {")
    for (node in nodes.values) {
      builder.appendLineWithIndent(indent, "\t${node.id}[${toDot(node.attributes)}];")
    }
    builder.appendLine()
    for (cluster in clusters.values) {
      builder.appendLineWithIndent(indent, cluster.build(indent + 1))
    }
    builder.appendLine()
    for (edge in edges.values) {
      builder.appendLineWithIndent(indent, "\t${edge.fromId} -> ${edge.toId}[${toDot(edge.attributes)}];")
    }
    for ((attr, value) in attributes) {
      // Graph attribute values are written as they are; a caller escapes text it puts there.
      builder.appendLineWithIndent(indent, "\t$attr=\"$value\";")
    }
    builder.appendLineWithIndent(indent, "}")
    return builder.toString()
  }

  fun toDot(): String = build()

  private fun toDot(map: Map<String, String>) = map.entries.joinToString {
    "${it.key}=\"${it.value.escape()}\""
  }

  /**
   * Escapes newlines, double quotes and percent signs so a value stays inside its quoted DOT
   * string.
   */
  internal fun String.escape() =
    this.replace("\n", "\\n")
      .replace("\"", "\\\"")
      .replace("%", "\\%")

  private fun StringBuilder.appendLineWithIndent(indent: Int, s: String) {
    appendLine("\t".repeat(indent) + s)
  }
}

/**
 * Applies builder to a fresh DotGraph as receiver and returns build's text.
 */
fun dot(name: String, builder: (DotGraph.() -> Unit)): String {
  val graph = DotGraph(name)
  builder.invoke(graph)
  return graph.build()
}

fun dot2(name: String, builder: (DotGraph.() -> Unit)): String {
  val graph = DotGraph(name)
  builder.invoke(graph)
  return graph.build()
}
