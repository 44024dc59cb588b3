/*
 * A source span, printed as file:line:col-endCol, where endCol is col plus offset2 minus offset1.
 */
package com.intellij.rml.dfa.atttributes

import java.io.File

class Location(val filePath: String, val offset1: Int, val offset2: Int, val line: Int, val col: Int, val mode: String?) {
  override fun toString(): String {
    return "${File(filePath).name}:$line:$col-${col + offset2 - offset1}"
  }
}
