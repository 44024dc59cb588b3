/*
 * Supplies language-specific debugging data for the DFA engine through an extension point.
 * getInstance returns the first registered extension, or a new empty fallback when none is
 * registered. devMode and logEnabled default to registry flags that are read again on every
 * access.
 */
package com.intellij.rml.dfa.ide

import com.intellij.lang.Language
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.rml.dfa.domains.DomainTypeManager
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation

interface DFADebugProvider {
  companion object {
    private val EP_NAME = ExtensionPointName.create<DFADebugProvider>("com.intellij.rml.dfa.debug.provider")

    fun getInstance(): DFADebugProvider {
      return EP_NAME.extensionList.firstOrNull() ?: EmptyDFADebugProvider()
    }
  }

  val language: Language?
  val fileExtension: String?
  val devMode: Boolean get() = Registry.`is`("rml.dfa.dev.mode")
  val logEnabled: Boolean get() = Registry.`is`("rml.dfa.log")
  val domainTypeManager: DomainTypeManager
  val outputRelations: List<RmlRelation>
  fun getCFGGenerator(project: Project): DFACfgGenerator
}
