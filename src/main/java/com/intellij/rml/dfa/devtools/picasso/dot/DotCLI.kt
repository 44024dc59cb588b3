/*
 * Pipes DOT text into the Graphviz `dot` process and returns the rendered bytes in the requested
 * format, failing with dot's error text when it exits nonzero.
 */
package com.intellij.rml.dfa.devtools.picasso.dot

import java.io.IOException

/**
 * Renders DOT text with the Graphviz `dot` program, which must be on the PATH.
 */
object DotCLI {
  fun run(dot: String, format: String): ByteArray {
    val process = try {
      ProcessBuilder("dot", "-T$format").start()
    } catch (e: IOException) {
      throw IllegalStateException("Graphviz is needed to render graphs, but its `dot` program could not be run: ${e.message}", e)
    }
    // Closing stdin marks the end of the graph, and dot renders only after that.
    process.outputStream.use { it.write(dot.toByteArray()) }
    val output = process.inputStream.use { it.readBytes() }
    val errors = process.errorStream.use { it.readBytes().decodeToString() }
    val exitCode = process.waitFor()
    if (exitCode != 0) {
      throw IllegalStateException("`dot -T$format` failed with exit code $exitCode: $errors")
    }
    return output
  }
}
