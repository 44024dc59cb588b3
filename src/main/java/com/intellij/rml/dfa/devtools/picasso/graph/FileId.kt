/*
 * Identifies a source file by its path; equal paths compare equal.
 */
package com.intellij.rml.dfa.devtools.picasso.graph

data class FileId(val path: String)
