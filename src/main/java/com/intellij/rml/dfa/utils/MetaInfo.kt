package com.intellij.rml.dfa.utils

/**
 * A titled list of key/value pairs, shown as one section of a node's details.
 */
data class MetaInfo(val name: String, val values: List<Pair<String, String>>)
