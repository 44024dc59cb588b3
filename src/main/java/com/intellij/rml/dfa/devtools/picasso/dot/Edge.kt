/*
 * A directed DOT edge between two node ids, holding attributes.
 */
package com.intellij.rml.dfa.devtools.picasso.dot

class Edge(val fromId: String, val toId: String) : AttributesHolder()
