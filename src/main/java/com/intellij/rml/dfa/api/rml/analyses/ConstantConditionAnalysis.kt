/*
 * Declares two one-column relations over O, AlwaysTrueCondition and AlwaysFalseCondition; each
 * column type is the domainTypeName of an O instance created by reflection.
 */
package com.intellij.rml.dfa.api.rml.analyses

import com.intellij.rml.dfa.api.rml.input.O
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation1
import kotlin.reflect.full.createInstance

val alwaysTrueCondition = RmlRelation1<O>("AlwaysTrueCondition", listOf(O::class.createInstance()).map { it.domainTypeName })
val alwaysFalseCondition = RmlRelation1<O>("AlwaysFalseCondition", listOf(O::class.createInstance()).map { it.domainTypeName })
