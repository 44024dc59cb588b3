/*
 * Measurements of one profile node. A null field means nothing was measured, and summing treats
 * null as absent.
 */
package com.intellij.rml.dfa.scripts.rml.profiler.tree

import com.intellij.rml.dfa.utils.MetaInfo

class ProfileData(
    var description: String,
    val time: Long? = null,
    val bddOpsCnt: Long? = null,
    val bddMemByte: Long? = null,
    val invocations: Int? = null,
    val additionalData: MutableList<MetaInfo> = mutableListOf()
)
