package com.intellij.rml.dfa.api.rml.analyses

import com.intellij.rml.dfa.api.rml.input.B
import com.intellij.rml.dfa.api.rml.input.C
import com.intellij.rml.dfa.api.rml.input.K
import com.intellij.rml.dfa.api.rml.input.O
import com.intellij.rml.dfa.api.rml.input.P
import com.intellij.rml.dfa.api.rml.input.S
import com.intellij.rml.dfa.api.rml.input.V
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlDomainType
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation3
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation4
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation5
import kotlin.reflect.full.createInstance

/**
 * Each relation builds its column domain names by instantiating the domain classes with
 * createInstance. Every class listed must therefore have a constructor with no required parameters
 * and implement RmlDomainType, or initializing these top-level values throws. The list order must
 * match the type parameters, giving one name per column.
 */
val Reached = RmlRelation2<S, K>("Reached", listOf(S::class, K::class).map { (it.createInstance() as RmlDomainType).domainTypeName })
val IncomingPT = RmlRelation4<S, K, V, C>("IncomingPT", listOf(S::class, K::class, V::class, C::class).map { (it.createInstance() as RmlDomainType).domainTypeName })
val OutgoingPT = RmlRelation4<S, K, V, C>("OutgoingPT", listOf(S::class, K::class, V::class, C::class).map { (it.createInstance() as RmlDomainType).domainTypeName })
val CumulativeReached = RmlRelation2<S, K>("CumulativeReached", listOf(S::class, K::class).map { (it.createInstance() as RmlDomainType).domainTypeName })
val ConditionHolds = RmlRelation4<S, K, O, B>("ConditionHolds", listOf(S::class, K::class, O::class, B::class).map { (it.createInstance() as RmlDomainType).domainTypeName })
val EqualityToConstNode = RmlRelation3<S, V, C>("EqualityToConstNode", listOf(S::class, V::class, C::class).map { (it.createInstance() as RmlDomainType).domainTypeName })
val NonEqualityToConstNode = RmlRelation3<S, V, C>("NonEqualityToConstNode", listOf(S::class, V::class, C::class).map { (it.createInstance() as RmlDomainType).domainTypeName })
val EqualityToConstFilter = RmlRelation3<S, V, C>("EqualityToConstFilter", listOf(S::class, V::class, C::class).map { (it.createInstance() as RmlDomainType).domainTypeName })
val OutgoingPTFilter = RmlRelation3<S, V, C>("OutgoingPTFilter", listOf(S::class, V::class, C::class).map { (it.createInstance() as RmlDomainType).domainTypeName })

val CurContextFilter = RmlRelation1<K>("CurContextFilter", listOf(K::class).map { (it.createInstance() as RmlDomainType).domainTypeName })
val ConditionVar1 = RmlRelation5<O, B, V, C, P>("ConditionVar1", listOf(O::class, B::class, V::class, C::class, P::class).map { (it.createInstance() as RmlDomainType).domainTypeName })
/**
 * Both value columns are typed V, so the name list holds the V domain name twice and the two
 * columns differ only by position.
 */
val ConditionVar2 = RmlRelation5<O, B, V, V, P>("ConditionVar2", listOf(O::class, B::class, V::class, V::class, P::class).map { (it.createInstance() as RmlDomainType).domainTypeName })
val UnknownCondition = RmlRelation1<O>("UnknownCondition", listOf(O::class).map { (it.createInstance() as RmlDomainType).domainTypeName })
