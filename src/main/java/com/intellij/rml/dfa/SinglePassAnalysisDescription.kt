/*
 * Adapts a flat set of analyses to the multi-pass RML description by putting every analysis in a
 * single pass and every base relation under the local kind, with default-constructed dependency
 * and trace-reconstruction info and the extensions passed on as propagators.
 */
package com.intellij.rml.dfa

import com.intellij.rml.dfa.api.rml.input.DomainTypesDescriptor
import com.intellij.rml.dfa.scripts.rml.dsl.DfaAnalysisExtension
import com.intellij.rml.dfa.scripts.rml.dsl.DfaAnalysisSpecification
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation

/**
 * Subclasses inherit the one-pass layout, AnalysisPass.Pass1.
 */
open class SinglePassAnalysisDescription(
  typesDescriptor: DomainTypesDescriptor,
  baseRelations: List<RmlRelation>,
  outputRelations: List<RmlRelation>,
  analyses: List<DfaAnalysisSpecification>,
  extensions: List<DfaAnalysisExtension>,
) : RMLAnalysisDescription<AnalysisPass>(
  typesDescriptor = typesDescriptor,
  baseRelations = mapOf(BaseRelationKind.Local to baseRelations),
  outputRelations = outputRelations,
  attributeDependencyInfo = AttributeDependencyInfo(),
  traceReconstructionInfo = TraceReconstructionInfo(),
  passes = mapOf(AnalysisPass.Pass1 to analyses),
  propagators = extensions
)
