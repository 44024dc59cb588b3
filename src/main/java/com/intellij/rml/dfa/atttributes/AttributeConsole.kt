/*
 * Turns attributes into console text: printAttribute appends the text from formatAttribute to
 * buffer and returns its length. The wildcard "*" stays as it is. Context-type values become bit
 * strings, and other values use withLocation, cut to maxLength, or plain toString.
 */
package com.intellij.rml.dfa.atttributes

import com.intellij.rml.dfa.domains.DomainType
import com.intellij.rml.dfa.ui.console.StringConsole

class AttributeConsole(private val withLocation: Boolean = true) : StringConsole() {
  companion object {
    const val maxLength = 100
  }

  override fun printAttribute(attribute: Attribute, domainType: DomainType, varDependencies: List<Int>?): Int {
    val value = formatAttribute(attribute, domainType, varDependencies)
    buffer.append(value)
    return value.length
  }

  fun formatAttribute(attribute: Attribute, domainType: DomainType, varDependencies: List<Int>?): String {
    return when {
      attribute.key == "*" -> attribute.key
      domainType.isContextType() -> {
        // The key must parse as an Int; a non-numeric key throws NumberFormatException.
        var curValue = attribute.key.toInt()
        // With no dependency list, every position from 0 to fixedBitLength - 1 counts.
        val dependentVars = varDependencies?.toSet() ?: (0..domainType.fixedBitLength - 1).toSet()
        val minVar = dependentVars.minOrNull() ?: 0
        val maxVar = dependentVars.maxOrNull() ?: -1
        val result = Array<Char>(domainType.fixedBitLength) { '*' }

        // Bits come out least significant first, and bits[maxVar - i] prints the most significant
        // one first: with length 4, all positions used and value 6, bits is [0,1,1,0] and the
        // result is "0110". Positions outside dependentVars stay '*'.
        val bits = buildList {
          (minVar..maxVar).forEach {
            add(curValue % 2)
            curValue /= 2
          }
        }
        for (i in 0..<domainType.fixedBitLength) {
          if (i in dependentVars) {
            result[i] = '0' + bits[maxVar - i]
          }
        }
        result.joinToString("")
      }
      withLocation -> {
        val string = attribute.withLocation()
        if (string.length > maxLength) string.substring(0, maxLength) else string
      }
      else -> attribute.toString()
    }
  }
}
