/*
 * A builder of graphs whose nodes are Int, with nothing added.
 */
package com.intellij.rml.dfa.utils.graph

class IntGraphBuilder : GraphBuilder<Int>()
