package com.intellij.rml.dfa.scripts.rml.profiler

import com.intellij.rml.dfa.bdd.BddManager
import com.intellij.rml.dfa.relations.IRelationsManager

/**
 * A null manager means profiling is off, so ZERO is returned without reading the BDD manager.
 */
fun RmlProfileManager?.getProfilePoint(relationsManager: IRelationsManager): ProfilePoint {
    if (this == null)
        return ProfilePoint.ZERO
    val bddManager = relationsManager.bddManager
    return getProfilePoint(bddManager)
}

private fun getProfilePoint(bddManager: BddManager): ProfilePoint {
    return ProfilePoint(
        System.currentTimeMillis(),
        bddManager.operationsCnt,
        bddManager.memoryStat.amortizedTotalBytes
    )
}

/**
 * Gives the delta since start; e.g. millis 1500 minus 1200 yields 300.
 */
operator fun ProfilePoint.minus(start: ProfilePoint) =
    ProfilePoint(
        millis - start.millis,
        opCnt - start.opCnt,
        memBytes - start.memBytes
    )
