package com.intellij.rml.dfa.devtools.picasso.graph

import com.intellij.rml.dfa.devtools.picasso.dot.Attribute
import com.intellij.rml.dfa.devtools.picasso.dot.DotGraph

/**
 * Functions, the files they belong to and the calls between them; each call is kept once.
 */
class CallGraph {
  /**
   * A function or file of the picture with its numeric DOT id and shown name.
   */
  class Vertex(val id: Int) {
    var label: String? = null

    fun setName(name: String?) {
      label = name
    }
  }

  private val functions = mutableMapOf<FunctionId, Vertex>()
  private val files = mutableMapOf<FileId, Vertex>()
  private val functionFiles = mutableMapOf<FunctionId, FileId>()
  private val calls = linkedSetOf<Pair<FunctionId, FunctionId>>()

  fun getOrPutFunction(id: FunctionId): Vertex = functions.getOrPut(id) { Vertex(functions.size) }

  fun getOrPutFile(id: FileId): Vertex = files.getOrPut(id) { Vertex(files.size) }

  fun attachToFile(function: FunctionId, file: FileId) {
    functionFiles[function] = file
  }

  fun addCall(from: FunctionId, to: FunctionId) {
    getOrPutFunction(from)
    getOrPutFunction(to)
    calls += from to to
  }

  /**
   * With attachNodesToFile, the functions of each file are drawn inside a box named after it.
   */
  fun toDot(attachNodesToFile: Boolean): String {
    val graph = DotGraph("callgraph")
    for ((id, function) in functions) {
      val file = functionFiles[id]?.let { files[it] }
      val owner = if (attachNodesToFile && file != null) {
        graph.cluster("${file.id}").apply { file.label?.let { setAttribute(Attribute.LABEL, it.escape()) } }
      } else {
        graph
      }
      val node = owner.node(function.id)
      node[Attribute.LABEL] = function.label ?: id.key
      node[Attribute.SHAPE] = "box"
    }
    for ((from, to) in calls) {
      graph.edgeTo(functions.getValue(from).id, functions.getValue(to).id)
    }
    return graph.build()
  }
}
