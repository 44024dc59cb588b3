/*
 * Builds a registry of domain types from a descriptor and the analysis options, giving each name
 * an ordinal in descriptor order. It also maps each IR-compatible RML domain type class to its IR
 * identifier class. Lookups by name use a name index. Lookups by class first instantiate the class
 * to read its domainTypeName and then use the same index.
 */
package com.intellij.rml.dfa.impl.domains

import com.intellij.rml.dfa.api.rml.AnalysisOptions
import com.intellij.rml.dfa.DfaInternalException
import com.intellij.rml.dfa.api.rml.input.DomainTypesDescriptor
import com.intellij.rml.dfa.api.ir.ast.IrIdentifier
import com.intellij.rml.dfa.api.ir.ast.RmlIrCompatibleDomainType
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlDomainType
import com.intellij.rml.dfa.RMLOptions
import com.intellij.rml.dfa.domains.DomainType
import kotlin.reflect.KClass
import kotlin.reflect.full.createInstance
import kotlin.reflect.full.isSubclassOf

internal class DomainTypeManager(descriptor: DomainTypesDescriptor, options: RMLOptions) {
    val availableDomainTypes: MutableList<DomainType> = ArrayList<DomainType>()
    private val nameToType = mutableMapOf<String, DomainType>()
    private val classToIrType = mutableMapOf<KClass<out RmlDomainType<*>>, KClass<out IrIdentifier>>()

    init {
        var ord = 0
        for (name in descriptor.domainTypeNames) {
            // Arguments are the name, its ordinal, whether it is an integer type, whether it is
            // the context type, its fixed bit length (or -1 when none is given), and whether
            // globalDomainTypes lists it; installDomains gets that same ordinal and the total
            // count.
            val type = DomainType(
                name,
                ord++,
                descriptor.integerDomainTypes.contains(name),
                name == descriptor.contextType,
                descriptor.fixedBitLength[name] ?: -1,
                options[AnalysisOptions.globalDomainTypes].contains(name)
            ).also { it.installDomains(ord - 1, descriptor.domainTypeNames.size) }
            availableDomainTypes.add(type)
            nameToType[name] = type
        }

        for (domainTypeClass in descriptor.domainTypesClasses) {
            // Classes outside RmlIrCompatibleDomainType get no entry, so getIrCompatibleType fails
            // its null assertion for them.
            if (domainTypeClass.isSubclassOf(RmlIrCompatibleDomainType::class)) {
                // the second type argument of the supertype is the IR identifier class
                val irClassType = domainTypeClass.supertypes.first().arguments[1].type!!
                classToIrType[domainTypeClass] = irClassType.classifier as KClass<out IrIdentifier>
            }
        }
    }

    private fun getDomainTypeOrNull(name: String) = nameToType[name]
    fun getDomainType(name: String) = getDomainTypeOrNull(name) ?: throw DfaInternalException()
    fun getDomainType(type: KClass<out RmlDomainType<*>>): DomainType {
        // createInstance needs a constructor callable without arguments; the instance is used only
        // to read its name.
        val name = type.createInstance().domainTypeName
        return getDomainTypeOrNull(name) ?: throw DfaInternalException()
    }

    /**
     * List positions equal the ordinals handed out in init, so index 0 is the first descriptor
     * name.
     */
    fun getDomainType(idx: Int) = availableDomainTypes[idx]
    val domainTypesCount: Int
        get() = availableDomainTypes.size

    fun containsDomainType(name: String) = nameToType.containsKey(name)
    fun containsDomainType(type: KClass<out RmlDomainType<*>>) = nameToType.containsKey(type.createInstance().domainTypeName)

    fun getIrCompatibleType(type: KClass<out RmlDomainType<*>>): KClass<out IrIdentifier> {
        return classToIrType[type]!!
    }
}
