package com.intellij.rml.dfa.scripts.rml.profiler.tree

import com.intellij.rml.dfa.symtable.SymbolTable
import com.intellij.rml.dfa.utils.MetaInfo

val domainInfoCaption = "Domain info"

fun getProfileDomainInfo(symbolTable: SymbolTable): MetaInfo {
    val domainInfo = symbolTable.availableDomainTypes
        .map {
            it.name to symbolTable.getAttributesInfo(it).numOfAttributes
        }
        .sortedBy { it.first }
        .map { it.first to it.second.toString() }
    return MetaInfo(domainInfoCaption, domainInfo)
}

/**
 * A copy of the tree where the children of each node tagged meta are joined into one child: the
 * measurements of joined nodes are summed, and their children are joined the same way by
 * relativeId. The tree itself is left as it is.
 */
fun IProfileNode.joinNodesWithMeta(meta: ProfilerNodeMetadata): IProfileNode {
    val result = ProfileNode(relativeId, profileData.copy(), metaInfo)
    val joinedChildren = children.map { it.joinNodesWithMeta(meta) as ProfileNode }
    if (meta in metaInfo && joinedChildren.isNotEmpty()) {
        val joined = joinedChildren.first()
        joinedChildren.drop(1).forEach { joined.mergeFrom(it) }
        joined.profileData.description = joinedChildren.map { it.profileData.description }.distinct().singleOrNull()
                                         ?: "${joinedChildren.size} joined"
        result.children.add(joined)
    }
    else {
        result.children.addAll(joinedChildren)
    }
    return result
}

/**
 * Folds the tree bottom-up. f gets a node's data, its parent's data, the data of the function node
 * it belongs to (a child of a FUNCTION_SET node; for that node itself its own data, null above
 * it) and the results for its children.
 */
fun <R> IProfileNode.transform(f: (data: ProfileData, parentData: ProfileData?, functionData: ProfileData?, children: List<R>) -> R): R =
    transform(null, null, false, f)

private fun <R> IProfileNode.transform(
    parentData: ProfileData?,
    functionData: ProfileData?,
    isFunction: Boolean,
    f: (ProfileData, ProfileData?, ProfileData?, List<R>) -> R
): R {
    val data = profileData
    val ownFunctionData = if (isFunction) data else functionData
    val childrenAreFunctions = ProfilerNodeMetadata.FUNCTION_SET in metaInfo
    return f(data, parentData, ownFunctionData, children.map { it.transform(data, ownFunctionData, childrenAreFunctions, f) })
}

/**
 * Adds the measurements and the children of source to this node; children with the same
 * relativeId are merged. The children of source are taken over, not copied.
 */
internal fun ProfileNode.mergeFrom(source: IProfileNode) {
    profileData = profileData + source.profileData
    source.children.forEach(::addOrMerge)
}

/**
 * Adds child, or merges it into the child with the same relativeId.
 */
internal fun ProfileNode.addOrMerge(child: IProfileNode) {
    val same = children.find { it.relativeId == child.relativeId }
    if (same == null) children.add(child) else (same as ProfileNode).mergeFrom(child)
}

internal operator fun ProfileData.plus(other: ProfileData) = ProfileData(
    description,
    sum(time, other.time),
    sum(bddOpsCnt, other.bddOpsCnt),
    sum(bddMemByte, other.bddMemByte),
    sum(invocations?.toLong(), other.invocations?.toLong())?.toInt(),
    (additionalData + other.additionalData).toMutableList()
)

private fun ProfileData.copy() =
    ProfileData(description, time, bddOpsCnt, bddMemByte, invocations, additionalData.toMutableList())

private fun sum(a: Long?, b: Long?): Long? = if (a == null) b else if (b == null) a else a + b
