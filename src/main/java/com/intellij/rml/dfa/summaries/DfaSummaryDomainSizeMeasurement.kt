/*
 * Sums, over all function analyses, how many attributes the local provider's symbol table holds
 * for five domain types, with one atomic counter per type. afterFunctionAnalysis adds each
 * analysis's sizes, and getMetrics reports the running totals under the DOMAIN_*_SIZE keys.
 */
package com.intellij.rml.dfa.summaries

import com.intellij.rml.dfa.RMLInstancesProvider
import com.intellij.rml.dfa.api.rml.input.DomainTypes
import com.intellij.rml.dfa.atttributes.Attribute
import java.util.concurrent.atomic.AtomicInteger

class DfaSummaryDomainSizeMeasurement : DfaSummaryMeasurementBase() {
    /**
     * Each counter pairs with one DomainTypes entry in afterFunctionAnalysis and one key in
     * getMetrics; domainTypeI holds the Node domain.
     */
    private val domainTypeS = AtomicInteger(0)
    private val domainTypeV = AtomicInteger(0)
    private val domainTypeC = AtomicInteger(0)
    private val domainTypeM = AtomicInteger(0)
    private val domainTypeI = AtomicInteger(0)

    override fun afterFunctionAnalysis(
        id: Attribute,
        pass: SummaryEvaluator.Pass,
        time: Long,
        localProvider: RMLInstancesProvider,
        collectProvider: RMLInstancesProvider
    ) {
        // Only localProvider is measured and collectProvider is ignored; analyses with 3 and then
        // 5 Statement attributes leave DOMAIN_S_SIZE at 8.
        listOf(
            domainTypeS to DomainTypes.Statement,
            domainTypeV to DomainTypes.Variable,
            domainTypeC to DomainTypes.Constant,
            domainTypeM to DomainTypes.Method,
            domainTypeI to DomainTypes.Node
        ).forEach { (atomicInt, domainType) ->
            atomicInt.addAndGet(
                getDomainSize(domainType, localProvider)
            )
        }
    }

    override fun getMetrics(): Map<String, DfaSingleMeasurementResult.Numeric> {
        return mapOf(
            DOMAIN_S_SIZE to DfaSingleMeasurementResult.Numeric(domainTypeS.get()),
            DOMAIN_V_SIZE to DfaSingleMeasurementResult.Numeric(domainTypeV.get()),
            DOMAIN_C_SIZE to DfaSingleMeasurementResult.Numeric(domainTypeC.get()),
            DOMAIN_M_SIZE to DfaSingleMeasurementResult.Numeric(domainTypeM.get()),
            DOMAIN_I_SIZE to DfaSingleMeasurementResult.Numeric(domainTypeI.get()),
        )
    }

    /**
     * Looks the domain up by the enum constant's name, so the symbol table must register domains
     * under those exact names; the result is that domain's attribute count.
     */
    private fun getDomainSize(domainType: DomainTypes, provider: RMLInstancesProvider): Int {
        val domain = provider.symbolTable.getDomainType(domainType.name)
        val attributesInfo = provider.symbolTable.getAttributesInfo(domain)
        return attributesInfo.numOfAttributes
    }

    companion object {
        const val DOMAIN_S_SIZE = "DOMAIN_S_SIZE"
        const val DOMAIN_V_SIZE = "DOMAIN_V_SIZE"
        const val DOMAIN_C_SIZE = "DOMAIN_C_SIZE"
        const val DOMAIN_M_SIZE = "DOMAIN_M_SIZE"
        const val DOMAIN_I_SIZE = "DOMAIN_I_SIZE"
    }
}
