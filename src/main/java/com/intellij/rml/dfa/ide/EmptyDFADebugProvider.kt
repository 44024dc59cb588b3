/*
 * Serves as the fallback debug provider when no extension is registered. It has no language, file
 * extension or output relations and reuses the DomainInfo domain type manager. Its CFG generator
 * wraps a CFGBuilder built from an empty list, and its statement ranges are always null.
 */
package com.intellij.rml.dfa.ide

import com.intellij.openapi.project.Project
import com.intellij.rml.dfa.api.rml.input.DomainInfo
import com.intellij.rml.dfa.atttributes.DFARelationInfo
import com.intellij.rml.dfa.devtools.picasso.graph.CFGBuilder
import com.intellij.rml.dfa.domains.DomainTypeManager
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation

internal class EmptyDFADebugProvider : DFADebugProvider {
  override val language: Nothing? = null
  override val fileExtension: Nothing? = null
  override val domainTypeManager: DomainTypeManager = DomainInfo.domainTypeManager
  override val outputRelations: List<RmlRelation> = emptyList()
  override fun getCFGGenerator(project: Project): DFACfgGenerator = object : DFACfgGenerator(project, CFGBuilder(emptyList())) {
    override fun computeStatementRange(relations: Map<String, DFARelationInfo>): Map<Int, List<String>>? = null
  }
}
