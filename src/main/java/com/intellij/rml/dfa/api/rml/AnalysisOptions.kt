package com.intellij.rml.dfa.api.rml

import com.intellij.openapi.util.Key
import com.intellij.rml.dfa.api.translator.IrEnvironmentBuilder

object AnalysisOptions {
    /**
     * What RMLOptions gives for a key of this object that was never set.
     */
    private val defaults = mutableMapOf<Key<*>, Any?>()

    private fun <T> key(name: String, default: T): Key<T> = Key.create<T>(name).also { defaults[it] = default }

    @Suppress("UNCHECKED_CAST")
    fun <T> defaultValue(key: Key<T>): T? = defaults[key] as T?

    /**
     * Typed Boolean key; the string is the key's debug name.
     */
    val suppressConstantExpressionConditions = Key.create<Boolean>("SuppressConstantExpressionConditions")

    val enableLogging = key("EnableLogging", false)

    /**
     * Path-sensitive translation (PathSensitivityStage); off, each statement has one context.
     */
    val contextSensitivity = key("ContextSensitivity", true)

    /**
     * Names of the domain types whose attributes are shared by all functions.
     */
    val globalDomainTypes = key<Collection<String>>("GlobalDomainTypes", emptyList())

    /**
     * Straight-line blocks are merged before translation (BlocksMergeStage).
     */
    val groupInstructionsInOneStatement = key("GroupInstructionsInOneStatement", false)

    /**
     * Empty blocks are removed before translation (EmptyBlocksFilterStage).
     */
    val filterEmptyBlocks = key("FilterEmptyBlocks", false)

    /**
     * Adds its names to those the default environment builder finds.
     */
    val environmentBuilder = key<IrEnvironmentBuilder?>("EnvironmentBuilder", null)

    val checkEnvironment = key("CheckEnvironment", CheckMode.Throw)
    val checkNotInitializedFields = key("CheckNotInitializedFields", CheckMode.Skip)
    val checkNotInitializedVars = key("CheckNotInitializedVars", CheckMode.Skip)
    val checkDeadConditions = key("CheckDeadConditions", CheckMode.Skip)

    /**
     * What a check does with a problem it finds: nothing, log it, or log it and throw
     * DfaInvalidIrException.
     */
    enum class CheckMode { Skip, Log, Throw }
}
