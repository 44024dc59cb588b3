@file:JvmName("DotGraphKt")

package com.intellij.rml.dfa.devtools.picasso.dot

/**
 * Runs builder on a fresh graph and returns its DOT text.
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
