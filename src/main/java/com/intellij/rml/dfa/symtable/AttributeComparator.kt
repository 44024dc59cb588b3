/*
 * Decides which attributes are comparable and orders pairs of them.
 */
package com.intellij.rml.dfa.symtable

import com.intellij.rml.dfa.atttributes.Attribute

interface AttributeComparator {
  fun isComparable(attribute: Attribute): Boolean
  fun compare(attr1: Attribute, attr2: Attribute): Int
}
