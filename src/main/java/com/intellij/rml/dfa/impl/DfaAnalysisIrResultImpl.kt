package com.intellij.rml.dfa.impl

import com.intellij.rml.dfa.DfaAnalysisIrResult
import com.intellij.rml.dfa.RMLOptions
import com.intellij.rml.dfa.api.ir.IrEnvironment
import com.intellij.rml.dfa.api.ir.ast.IrIdentifier
import com.intellij.rml.dfa.api.ir.ast.IrLocationID
import com.intellij.rml.dfa.api.ir.ast.RmlIrCompatibleDomainType
import com.intellij.rml.dfa.api.rml.input.DomainTypesDescriptor
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.impl.domains.DomainTypeManager
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation
import com.intellij.rml.dfa.summaries.SummaryEvaluator
import kotlin.reflect.KClass
import kotlin.reflect.full.createInstance
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.primaryConstructor

/**
 * The output tuples of an analysis read in IR terms: in a column whose domain type is
 * IR-compatible an attribute comes back as its IR identifier (a located object as its
 * IrLocationID when the environment knows its location), elsewhere as the attribute itself.
 */
internal class DfaAnalysisIrResultImpl(
  override val tuples: List<DFATuple>,
  private val irTypes: Map<String, KClass<out IrIdentifier>>,
  internal val environment: IrEnvironment,
) : DfaAnalysisIrResult {
  /**
   * Keeps only the IR types of the description's domains, so the result outlives the evaluator.
   */
  constructor(tuples: List<DFATuple>, evaluator: SummaryEvaluator<*>, environment: IrEnvironment) :
    this(tuples, irTypes(evaluator.analysisDescription.typesDescriptor, evaluator.options), environment)

  override fun getRelation(relation: RmlRelation): List<List<Any>> =
    tuples.filter { it.relation == relation.name }.map { tuple ->
      tuple.attributes.mapIndexed { i, attr -> irTypes[relation.domainNames[i]]?.let { irObject(attr, it) } ?: attr }
    }

  override fun withEnvironment(environment: IrEnvironment): DfaAnalysisIrResult = DfaAnalysisIrResultImpl(tuples, irTypes, environment)

  private fun irObject(attr: Attribute, type: KClass<out IrIdentifier>): Any =
    if (type == IrLocationID::class) environment.locations[attr]?.let { IrLocationID(attr, it) } ?: attr
    else type.primaryConstructor!!.call(attr)

  companion object {
    private fun irTypes(descriptor: DomainTypesDescriptor, options: RMLOptions): Map<String, KClass<out IrIdentifier>> {
      val typeManager = DomainTypeManager(descriptor, options)
      return descriptor.domainTypesClasses.filter { it.isSubclassOf(RmlIrCompatibleDomainType::class) }
        .associate { it.createInstance().domainTypeName to typeManager.getIrCompatibleType(it) }
    }
  }
}
