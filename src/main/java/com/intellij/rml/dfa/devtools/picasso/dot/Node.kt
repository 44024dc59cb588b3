/*
 * A DOT node identified by its id string, holding attributes.
 */
package com.intellij.rml.dfa.devtools.picasso.dot

 class Node(val id: String): AttributesHolder()
