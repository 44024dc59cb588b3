package com.intellij.rml.dfa.api.rml.analyses

import com.intellij.rml.dfa.api.rml.input.C
import com.intellij.rml.dfa.api.rml.input.K
import com.intellij.rml.dfa.api.rml.input.P
import com.intellij.rml.dfa.api.rml.input.S
import com.intellij.rml.dfa.api.rml.input.V
import com.intellij.rml.dfa.scripts.rml.dsl.Declarations
import com.intellij.rml.dfa.scripts.rml.dsl.DfaAnalysisSpecification
import com.intellij.rml.dfa.scripts.rml.dsl.DfaRoutineSpecification
import com.intellij.rml.dfa.scripts.rml.dsl.Program
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation3
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation4
import com.intellij.rml.dfa.api.rml.input.B
import com.intellij.rml.dfa.api.rml.input.O
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlDomainType
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation5
import kotlin.reflect.full.createInstance

class MayPointsToAnalysis(subroutines: List<DfaRoutineSpecification> = listOf()) : DfaAnalysisSpecification(subroutines) {
    override val input by Declarations(inputDeclarations)
    override val output by Declarations(outputDeclarations)

    private val CumulativePT = RmlRelation4<S, K, V, C>("CumulativePT")
    protected val AssignmentFromConstAll = RmlRelation3<S, V, C>("AssignmentFromConstAll")
    private val ComparisonWithVarNode = RmlRelation4<S, V, V, P>("ComparisonWithVarNode")
    private val ComparisonWithConstNode = RmlRelation4<S, V, C, P>("ComparisonWithConstNode")
    private val ComparisonWithConstFilter = RmlRelation3<S, V, C>("ComparisonWithConstFilter")
    private val ComparisonOp = RmlRelation1<P>("ComparisonOp")

    /**
     * Working relations of this analysis, declared apart from its input and output.
     */
    override val temp by Declarations {
        +AssignmentFromConstAll
        +cumulativeReached
        +CumulativePT
        +nonEqualityToConstNode
        +ComparisonWithConstNode
        +ComparisonWithConstFilter
        +ComparisonWithVarNode
        +unknownCondition
        +curContextFilter
        +conditionVar1
        +conditionVar2
        +ComparisonOp
    }

    /**
     * The steps run in the order written, so each assign can use relations set by the steps above
     * it.
     */
    protected val initFilters by Program {
        ComparisonWithConstNode assign initComparisonWithConstNode
        ComparisonOp assign initComparisonOp
        equalityToConstNode assign initEqualityToConstNode()
        nonEqualityToConstNode assign initNonEqualityToConstNode()
        ComparisonWithConstNode assign initComparisonWithConstNodeFilter()
        ComparisonWithVarNode assign initComparisonWithVarNode()
        equalityToConstFilter assign initEqualityToConstFilter
        ComparisonWithConstFilter assign initComparisonWithConstFilter()
        outgoingPTFilter assign initOutgoingPTFilter
        curContextFilter assign initCurContextFilter
    }

    protected val initConditions by Program(initConditionsProgram)

    /**
     * Relations that change together inside the main incrementalize loop. ComparisonWithConstNode
     * and ComparisonWithConstFilter are listed because updateComparisonFilters grows them with
     * unite, not only initFilters.
     */
    val loopRelations: List<RmlRelation> = listOf(
        incomingPT,
        outgoingPT,
        reached,
        conditionHolds,
        ComparisonWithConstNode,
        ComparisonWithConstFilter
    )

    /**
     * AssignmentFromConstAll is filled first, and the filters and conditions are set up next, so
     * the loop starts from initialized relations.
     */
    override val program by Program {
        AssignmentFromConstAll unite programUnite
        call(initFilters)
        call(initConditions)
        print("Computing All PT")
        incrementalize(loopRelations, programIncrementalize())
        println("")
        println("Finished")
    }

    protected val updatePointsTo by Program {
        // The comparison filters are extended before outgoingPT is incrementalized, so that step
        // works from the current comparisons.
        call(updateComparisonFilters)
        incrementalize(outgoingPT, updatePointsToIncrementalize())
    }

    private val updateComparisonFilters by Program {
        ComparisonWithConstNode unite updateComparisonWithConstNode()
        ComparisonWithConstFilter unite updateComparisonWithConstFilter()
    }

    protected val updateConditions by Program(updateConditionsProgram)
}

/**
 * Each relation builds its column domain names by instantiating the domain classes with
 * createInstance. Every class listed must therefore have a constructor with no required parameters
 * and implement RmlDomainType, or initializing these top-level values throws. The list order must
 * match the type parameters, giving one name per column.
 */
val reached = RmlRelation2<S, K>("Reached", listOf(S::class, K::class).map { (it.createInstance() as RmlDomainType<*>).domainTypeName })
val incomingPT = RmlRelation4<S, K, V, C>("IncomingPT", listOf(S::class, K::class, V::class, C::class).map { (it.createInstance() as RmlDomainType<*>).domainTypeName })
val outgoingPT = RmlRelation4<S, K, V, C>("OutgoingPT", listOf(S::class, K::class, V::class, C::class).map { (it.createInstance() as RmlDomainType<*>).domainTypeName })
val cumulativeReached = RmlRelation2<S, K>("CumulativeReached", listOf(S::class, K::class).map { (it.createInstance() as RmlDomainType<*>).domainTypeName })
val conditionHolds = RmlRelation4<S, K, O, B>("ConditionHolds", listOf(S::class, K::class, O::class, B::class).map { (it.createInstance() as RmlDomainType<*>).domainTypeName })
val equalityToConstNode = RmlRelation3<S, V, C>("EqualityToConstNode", listOf(S::class, V::class, C::class).map { (it.createInstance() as RmlDomainType<*>).domainTypeName })
val nonEqualityToConstNode = RmlRelation3<S, V, C>("NonEqualityToConstNode", listOf(S::class, V::class, C::class).map { (it.createInstance() as RmlDomainType<*>).domainTypeName })
val equalityToConstFilter = RmlRelation3<S, V, C>("EqualityToConstFilter", listOf(S::class, V::class, C::class).map { (it.createInstance() as RmlDomainType<*>).domainTypeName })
val outgoingPTFilter = RmlRelation3<S, V, C>("OutgoingPTFilter", listOf(S::class, V::class, C::class).map { (it.createInstance() as RmlDomainType<*>).domainTypeName })

val curContextFilter = RmlRelation1<K>("CurContextFilter", listOf(K::class).map { (it.createInstance() as RmlDomainType<*>).domainTypeName })
val conditionVar1 = RmlRelation5<O, B, V, C, P>("ConditionVar1", listOf(O::class, B::class, V::class, C::class, P::class).map { (it.createInstance() as RmlDomainType<*>).domainTypeName })
/**
 * Both value columns are typed V, so the name list holds the V domain name twice and the two
 * columns differ only by position.
 */
val conditionVar2 = RmlRelation5<O, B, V, V, P>("ConditionVar2", listOf(O::class, B::class, V::class, V::class, P::class).map { (it.createInstance() as RmlDomainType<*>).domainTypeName })
val unknownCondition = RmlRelation1<O>("UnknownCondition", listOf(O::class).map { (it.createInstance() as RmlDomainType<*>).domainTypeName })
