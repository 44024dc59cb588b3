package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlDomainType
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation2
import kotlin.reflect.full.createType
import kotlin.reflect.full.isSubtypeOf
import kotlin.reflect.full.memberProperties

/**
 * The collection is lazy because subclass vals are still null while this constructor runs, so the
 * cast would fail.
 */
open class RelationSet(private val parents: List<RelationSet> = emptyList()) {
  // Relations of all parents, followed by the relation-typed properties declared on this set
  val relations: List<RmlRelation> by lazy {
    // No deduplication: an ancestor shared by two parents contributes its relations twice.
    parents.flatMap {
      it.relations
    } +
    javaClass.kotlin.memberProperties.filter { it.returnType.isSubtypeOf(RmlRelation::class.createType()) }
      .map { it.get(this) as RmlRelation }
  }

  constructor(parent: RelationSet) : this(listOf(parent))

  // kotlin.String: String in this package is the domain element class
  inline fun <reified T : RmlDomainType<*>> createRelation1(name: kotlin.String) = RmlRelation1<T>(name)

  inline fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>> createRelation2(name: kotlin.String) =
    RmlRelation2<T1, T2>(name)
}
