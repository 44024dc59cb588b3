/*
 * Registers the read-only file type for relation dumps, bound to RelationDumpLanguage, with the
 * extension rml-dump and no icon, shared through one companion instance.
 */
package com.intellij.rml.dfa.ide

import com.intellij.openapi.fileTypes.LanguageFileType

class RelationDumpFileType private constructor() : LanguageFileType(RelationDumpLanguage.instance) {
    override fun getName() = "RMLRelationDump"

    override fun getDescription() = "RML Relation Dump"

    override fun getDefaultExtension() = "rml-dump"

    override fun getIcon() = null

    override fun isReadOnly(): Boolean = true

    companion object {
        @JvmField
        val instance = RelationDumpFileType()
    }
}
