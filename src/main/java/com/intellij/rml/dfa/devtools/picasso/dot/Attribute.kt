/*
 * Names of DOT attribute keys: label, shape, color, style.
 */
package com.intellij.rml.dfa.devtools.picasso.dot

class Attribute {
  companion object {
    const val LABEL = "label"
    const val SHAPE = "shape"
    const val COLOR = "color"
    const val STYLE = "style"
  }
}
