/*
 * Renders each domain type as its attribute info underlined with as many '=' characters, then an
 * integer-type note or one printer line per attribute, and a blank line.
 */
package com.intellij.rml.dfa.impl.symtable

import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.symtable.SymbolTable

fun SymbolTable.printAttributes(attributePrinter: (Attribute) -> String): String {
  val sb = StringBuilder()
  availableDomainTypes.forEach {
    val head = it.toString() + ": " + getAttributesInfo(it)
    sb.append(head).append("\n")
    repeat(head.length) { sb.append("=") }
    sb.append("\n")
    if (it.isIntegerType) {
      sb.append("Integer domain type\n")
    }
    else {
      getAttributes(it).forEach { attr ->
        sb.append(attributePrinter(attr))
        // Appends the recorded source pair only when attributeSources exists and holds an entry
        // for this attribute.
        if (attributeSources != null) {
          val source = attributeSources!![it.index][attr]
          if (source != null) {
            sb.append(": ").append(source.first).append(" ").append(source.second)
          }
        }
        sb.append("\n")
      }
    }
    sb.append("\n")
  }
  return sb.toString()
}
