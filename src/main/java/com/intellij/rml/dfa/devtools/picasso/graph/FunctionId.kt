/*
 * Identifies a function by its key; equal keys compare equal.
 */
package com.intellij.rml.dfa.devtools.picasso.graph

data class FunctionId(val key: String)
