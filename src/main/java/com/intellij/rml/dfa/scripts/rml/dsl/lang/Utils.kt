/*
 * Reflection helpers for building typed domain arguments, plus a Boolean-to-Int conversion.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.lang

import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.full.createInstance

@Suppress("UNCHECKED_CAST")
fun<T : kotlin.Any> KParameter.getKClassUnsafe(): KClass<T> {
    // The !! throws when the type has no classifier. The cast is unchecked, so a wrong T fails
    // only later, at first use.
    return type.classifier!! as KClass<T>
}

fun createArgumentInstance(pClass: KClass<out RmlDomainType<*>>, name: String?, defaultNameGen: NameGenerator): Pair<RmlDomainType<*>, AttributeVar> {
    val argName = name ?: defaultNameGen.generate()
    // A caller-supplied name is registered with the generator as well, not just generated ones.
    defaultNameGen.insert(argName)
    val argument = AttributeVar(argName)
    val arg = pClass.createInstance()
    arg.argument = argument
    return arg to argument
}

fun Boolean.toInt(): Int = if (this) 1 else 0
