/*
 * Node tags; transform treats the children of a FUNCTION_SET node as function nodes.
 */
package com.intellij.rml.dfa.scripts.rml.profiler.tree

enum class ProfilerNodeMetadata {
    FUNCTION_SET
}
