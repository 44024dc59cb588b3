package com.intellij.rml.dfa.scripts.rml.dsl.lang

import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.full.createInstance

@Suppress("UNCHECKED_CAST")
fun<T : Any> KParameter.getKClassUnsafe(): KClass<T> {
    // Throws when the type has no classifier, and the cast to KClass<T> is not checked at runtime.
    return type.classifier!! as KClass<T>
}

fun<T1 : RmlDomainType<*>> createArgumentInstance(parameter: KParameter, defaultNameGen: NameGenerator): Pair<T1, AttributeVar> {
    val pClass: KClass<T1>
            = parameter.getKClassUnsafe()
    // Named or generated, the argument name is always inserted into defaultNameGen.
    val argName = parameter.name ?: defaultNameGen.generate()
    defaultNameGen.insert(argName)
    val argument = AttributeVar(argName)
    val arg = pClass.createInstance()
    arg.setArgument(argument)
    return arg to argument
}

fun Boolean.toInt(): Int = if (this) 1 else 0
