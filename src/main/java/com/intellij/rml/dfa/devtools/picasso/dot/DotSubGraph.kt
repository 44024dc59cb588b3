/*
 * Subgraph named cluster_..., which Graphviz draws inside a bounding box.
 */
package com.intellij.rml.dfa.devtools.picasso.dot

class DotSubGraph(name: String) : DotGraph("cluster_" + name) {
  override val kind = "subgraph"
}
