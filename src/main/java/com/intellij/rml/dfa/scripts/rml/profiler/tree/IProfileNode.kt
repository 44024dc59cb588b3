/*
 * Profile tree node: its id among siblings, its children, its measured data and its tags.
 */
package com.intellij.rml.dfa.scripts.rml.profiler.tree

sealed interface IProfileNode {
    val relativeId: Any
    val children: List<IProfileNode>
    var profileData: ProfileData
    val metaInfo: Set<ProfilerNodeMetadata>
}
