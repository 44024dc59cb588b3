/*
 * Mutable profile tree node whose data may be set after construction; reading profileData before
 * any is set throws DFAInternalException.
 */
package com.intellij.rml.dfa.scripts.rml.profiler.tree

import com.intellij.rml.dfa.summaries.DFAInternalException

class ProfileNode(
    override val relativeId: Any,
    data: ProfileData? = null,
    override val metaInfo: Set<ProfilerNodeMetadata> = emptySet()
) : IProfileNode {
    private var _profileData: ProfileData? = data

    /**
     * Mutable so that merging can append children, or take them over, from other nodes.
     */
    override val children = mutableListOf<IProfileNode>()
    override var profileData: ProfileData
        get() = _profileData ?: throw DFAInternalException("profileData is not initialized")
        set(data) {
            _profileData = data
        }
}
