/*
 * Orders attributes so that negative infinity precedes, and positive infinity follows, every other
 * comparable attribute. Comparable attributes sort before non-comparable ones, and remaining cases
 * fall back to Attribute.compareTo.
 */
package com.intellij.rml.dfa.symtable

import com.intellij.rml.dfa.api.rml.DFAConstants
import com.intellij.rml.dfa.atttributes.Attribute

class InfAttributesComparator : AttributeComparator {
  override fun isComparable(attribute: Attribute): Boolean =
    attribute.key == DFAConstants.positiveInf ||
    attribute.key == DFAConstants.negativeInf ||
    attribute.isComparable()

  override fun compare(attr1: Attribute, attr2: Attribute): Int {
    val isComparable1 = isComparable(attr1)
    val isComparable2 = isComparable(attr2)
    if (isComparable1 && isComparable2) {
      // Checked before the infinity cases, so two positive infinities give 0 rather than -1.
      if (attr1.key == attr2.key) {
        return 0
      }
      else if (attr1.key == DFAConstants.negativeInf || attr2.key == DFAConstants.positiveInf) {
        return -1
      }
      else if (attr1.key == DFAConstants.positiveInf || attr2.key == DFAConstants.negativeInf) {
        return 1
      }
    }
    else {
      return when {
        isComparable1 -> -1
        isComparable2 -> 1
        else -> attr1.compareTo(attr2)
      }
    }
    return attr1.compareTo(attr2)
  }
}
