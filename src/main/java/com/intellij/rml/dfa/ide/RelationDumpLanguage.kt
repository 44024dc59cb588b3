/*
 * Declares the relation dump language as one shared companion instance that the file type binds
 * to.
 */
package com.intellij.rml.dfa.ide

import com.intellij.lang.Language

class RelationDumpLanguage : Language("RMLRelationDump") {
    companion object {
        val instance = RelationDumpLanguage()
    }
}
