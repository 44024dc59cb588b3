/*
 * Builds an SVG call graph from a graph of Attribute nodes. addCalls turns each edge into a call,
 * registering both endpoints and attaching each to the file in its attribute's location;
 * generateFile renders the filled CallGraph as DOT and converts it through DotCLI.
 */
package com.intellij.rml.dfa.devtools

import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.devtools.picasso.dot.DotCLI
import com.intellij.rml.dfa.devtools.picasso.graph.CallGraph
import com.intellij.rml.dfa.devtools.picasso.graph.FileId
import com.intellij.rml.dfa.devtools.picasso.graph.FunctionId
import com.intellij.rml.dfa.utils.graph.Graph

class DFACallGraphGenerator(private val attachNodesToFile: Boolean, val graph: Graph<Attribute>) {
  private val callGraph = CallGraph()

  fun addCalls() {
    for ((from, to) in graph.edges()) {
      val fromId = addFunctionInfo(from)
      val toId = addFunctionInfo(to)
      callGraph.addCall(fromId, toId)
    }
  }

  fun generateFile(): ByteArray {
    val dot = callGraph.toDot(attachNodesToFile)

    return DotCLI.run(dot, "svg")
  }

  private fun addFunctionInfo(attr: Attribute): FunctionId {
    val functionId = FunctionId(attr.getKey())
    // Attributes without a location all attach to one UNKNOWN_FILE node, whose name getFileName
    // returns as null.
    val filePath = getFilePath(attr) ?: "UNKNOWN_FILE"
    val fileId = FileId(filePath)

    callGraph.getOrPutFunction(functionId).setName(attr.toString())
    callGraph.attachToFile(functionId, fileId)
    callGraph.getOrPutFile(fileId).setName(getFileName(attr))

    return functionId
  }

  private fun getFileName(attr: Attribute): String? {
    val filePath = getFilePath(attr) ?: return null
    // Example: a/b/C.kt gives C.kt; a path with no slash comes back whole.
    return filePath.split("/").last()
  }

  private fun getFilePath(attr: Attribute): String? {
    val location = attr.location ?: return null
    return location.filePath
  }
}
