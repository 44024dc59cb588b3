package com.intellij.rml.dfa.summaries

import com.intellij.rml.dfa.atttributes.Attribute

import java.io.File

class SummaryEvaluator {
  /**
   * The two passes over the functions of a program.
   */
  enum class Pass {
    FIRST,
    SECOND
  }

  companion object {
    /**
     * Functions whose key starts with this are global ones.
     */
    const val globalFunctionPrefix = "<global>"
  }
}

fun Attribute.isGlobalFunction() = toString().startsWith(SummaryEvaluator.globalFunctionPrefix)

/**
 * Global functions show only the last path segment, e.g. "a/b/f" gives "f".
 */
fun nameForUI(function: Attribute): String {
  return if (function.isGlobalFunction()) {
    File(function.toString()).name
  }
  else {
    function.toString()
  }
}
