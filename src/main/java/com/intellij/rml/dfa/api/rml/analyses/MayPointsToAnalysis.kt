/*
 * Computes, for each statement and context, which constants each variable of one function may hold
 * on entry and exit, which statements are reached and which branch outcomes can occur. The program
 * first collects the constants each assignment may give, then initFilters turns branch conditions
 * into per-target value filters and initConditions sorts the conditions into unknown, constant and
 * variable comparisons. The loop then recomputes reached, incomingPT, outgoingPT and
 * conditionHolds together, because each one reads the others: a branch target is reached only if
 * its condition can hold, and that depends on the values flowing into the jump. Results are kept
 * in top-level relations shared by every instance.
 */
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
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation5
import com.intellij.rml.dfa.analyzes.extensions.UpdateConditionsRelation
import com.intellij.rml.dfa.api.rml.input.InputRelations
import com.intellij.rml.dfa.api.rml.input.InputRelationsExtra
import com.intellij.rml.dfa.api.rml.input.InputRelationsInitial
import com.intellij.rml.dfa.api.rml.input.M
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlStatementBlock
import com.intellij.rml.dfa.scripts.rml.dsl.lang.DeclarationBuilder
import com.intellij.rml.dfa.scripts.rml.dsl.lang.ExpressionBuilder
import com.intellij.rml.dfa.scripts.rml.dsl.lang.StatementBlockBuilder
import kotlin.reflect.full.createInstance

/**
 * Declares the inputs, outputs and temporaries of the analysis and the programs that compute them,
 * with program as the entry point. The class is open and several relations and programs are
 * protected, so a subclass can reuse initFilters, initConditions, updatePointsTo and
 * updateConditions and extend AssignmentFromConstAll.
 */
open class MayPointsToAnalysis(subroutines: List<DfaRoutineSpecification> = listOf()) : DfaAnalysisSpecification(subroutines) {
    override val input by Declarations(inputDeclarations)
    override val output by Declarations(outputDeclarations)

    private val CumulativePT = RmlRelation4<S, K, V, C>("CumulativePT")
    /**
     * For each statement s, every constant c that s assigns to v: the literal for a constant
     * assignment, or every integer and predefined constant for an expression assignment.
     */
    protected val AssignmentFromConstAll = RmlRelation3<S, V, C>("AssignmentFromConstAll")
    /**
     * Branch targets s on which v op w holds between two variables, with each comparison stored in
     * both orientations.
     */
    private val ComparisonWithVarNode = RmlRelation4<S, V, V, P>("ComparisonWithVarNode")
    /**
     * Branch targets s on which v op c holds. initFilters first fills it with every operator,
     * takes out == and != and then keeps only the orderings. updateComparisonFilters later adds
     * constant versions of variable comparisons.
     */
    private val ComparisonWithConstNode = RmlRelation4<S, V, C, P>("ComparisonWithConstNode")
    /**
     * For each branch target s, the values c of v that pass its ordering and variable-comparison
     * nodes, and any c where s has neither kind of node on v.
     */
    private val ComparisonWithConstFilter = RmlRelation3<S, V, C>("ComparisonWithConstFilter")
    /**
     * The comparison operators other than == and !=.
     */
    private val ComparisonOp = RmlRelation1<P>("ComparisonOp")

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
     * Order matters here. equalityToConstNode and nonEqualityToConstNode read
     * ComparisonWithConstNode while it still holds every operator, so they must run before the
     * reassignment that narrows it to ComparisonOp. Each filter after that reads nodes built above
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
     * These relations are written by programIncrementalize and are handed to incrementalize as one
     * group, because each is read while the others are computed.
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
     * AssignmentFromConstAll must be filled before the loop. outgoingPT reads it both to add the
     * assigned values and to decide which incoming values an assignment replaces.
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

    /**
     * The filters are updated first, so variable comparisons use the constants their variables
     * hold now before incomingPT is recomputed.
     */
    protected val updatePointsTo by Program {
        call(updateComparisonFilters)
        incrementalize(outgoingPT, updatePointsToIncrementalize())
    }

    /**
     * Both relations only grow: each new constant found for w in v op w adds a node v op c,
     * together with the values that satisfy it.
     */
    private val updateComparisonFilters by Program {
        ComparisonWithConstNode unite updateComparisonWithConstNode()
        ComparisonWithConstFilter unite updateComparisonWithConstFilter()
    }

    protected val updateConditions by Program(updateConditionsProgram)

    // The blocks and declarations below are read while the properties above are initialized, so
    // they are getters rather than stored values.
    private val inputDeclarations: DeclarationBuilder.() -> Unit
        get() = {
            +InputRelations.startStmt
            +InputRelations.unconditionalJump
            +InputRelations.conditionalJump
            +InputRelations.assignmentFromConstant
            +InputRelations.assignmentFromVar
            +InputRelations.assignmentFromExpression
            +InputRelations.comparisonWithConstCondition
            +InputRelations.comparisonWithVarCondition
            +InputRelations.constantCondition
            +InputRelations.unsupportedCondition
            +InputRelationsInitial.integerConstant
            +InputRelationsInitial.flippedComparison
            +InputRelationsExtra.predefinedConstant
        }

    /**
     * Results left for callers; each is a top-level relation, so other code can read it as well.
     */
    private val outputDeclarations: DeclarationBuilder.() -> Unit
        get() = {
            +reached
            +incomingPT
            +outgoingPT
            +conditionHolds
            +equalityToConstNode
            +equalityToConstFilter
            +outgoingPTFilter
        }

    /**
     * A variable assigned an unknown value may hold any constant of the function.
     */
    private val programUnite: ExpressionBuilder.(S, V, C) -> RmlRelationExpression = { s, v, c ->
        InputRelations.assignmentFromConstant(s, v, c) +
            InputRelations.assignmentFromExpression(s, v) * (InputRelationsInitial.integerConstant(c) + InputRelationsExtra.predefinedConstant(c))
    }

    /**
     * Statement s starts the branch on which v op c holds. Nodes are the targets of conditional
     * jumps; an unsupported condition filters nothing.
     */
    private val initComparisonWithConstNode: ExpressionBuilder.(S, V, C, P) -> RmlRelationExpression = { s, v, c, p ->
        exist<O, B> { o, b ->
            InputRelations.conditionalJump(some, s, o, b) * InputRelations.comparisonWithConstCondition(o, b, v, c, p) *
                !InputRelations.unsupportedCondition(o)
        }
    }

    /**
     * The orderings; == and != have filters of their own.
     */
    private val initComparisonOp: ExpressionBuilder.(P) -> RmlRelationExpression = { p -> !(p eq const("==")) * !(p eq const("!=")) }

    /**
     * Branch targets where v == c holds, taken from the nodes before ComparisonWithConstNode is
     * narrowed.
     */
    private fun initEqualityToConstNode(): ExpressionBuilder.(S, V, C) -> RmlRelationExpression = { s, v, c -> ComparisonWithConstNode(s, v, c, const("==")) }

    /**
     * Branch targets where v != c holds. On such a branch v cannot be c, which
     * initOutgoingPTFilter relies on.
     */
    private fun initNonEqualityToConstNode(): ExpressionBuilder.(S, V, C) -> RmlRelationExpression = { s, v, c -> ComparisonWithConstNode(s, v, c, const("!=")) }

    /**
     * Keeps only the ordering nodes. A node whose p is == is dropped, for example, because
     * equalityToConstNode already holds it.
     */
    private fun initComparisonWithConstNodeFilter(): ExpressionBuilder.(S, V, C, P) -> RmlRelationExpression = { s, v, c, p ->
        ComparisonWithConstNode(s, v, c, p) * ComparisonOp(p)
    }

    /**
     * Both sides of a comparison between two variables: w op v is v flip(op) w.
     */
    private fun initComparisonWithVarNode(): ExpressionBuilder.(S, V, V, P) -> RmlRelationExpression = { s, v, w, p ->
        exist<O, B> { o, b ->
            InputRelations.conditionalJump(some, s, o, b) * !InputRelations.unsupportedCondition(o) * (
                InputRelations.comparisonWithVarCondition(o, b, v, w, p) +
                    exist<P> { q -> InputRelations.comparisonWithVarCondition(o, b, w, v, q) * InputRelationsInitial.flippedComparison(q, p) })
        }
    }

    /**
     * The values v may hold on entering s: only c where s starts a branch on v == c, any other
     * value elsewhere.
     */
    private val initEqualityToConstFilter: ExpressionBuilder.(S, V, C) -> RmlRelationExpression = { s, v, c ->
        equalityToConstNode(s, v, c) + !exist<C> { c0 -> equalityToConstNode(s, v, c0) }
    }

    /**
     * The values satisfying an ordering node (or a node made from a comparison between variables),
     * and any value where s starts no such branch on v.
     */
    private fun initComparisonWithConstFilter(): ExpressionBuilder.(S, V, C) -> RmlRelationExpression = { s, v, c ->
        !exist<C, P> { c0, p -> ComparisonWithConstNode(s, v, c0, p) } * !exist<V, P> { w, p -> ComparisonWithVarNode(s, v, w, p) } +
            updateComparisonWithConstFilter()(this, s, v, c)
    }

    /**
     * On the branch where v != 3 holds, every c passes except 3. On the branch where v == 3 holds,
     * only 3 passes.
     */
    private val initOutgoingPTFilter: ExpressionBuilder.(S, V, C) -> RmlRelationExpression = { s, v, c ->
        equalityToConstFilter(s, v, c) * !nonEqualityToConstNode(s, v, c)
    }

    /**
     * One function is analysed in the single context 0.
     */
    private val initCurContextFilter: ExpressionBuilder.(K) -> RmlRelationExpression = { k -> k eq const("0") }

    /**
     * v op w becomes v op c for each constant c that w may hold where the branch leaves.
     */
    private fun updateComparisonWithConstNode(): ExpressionBuilder.(S, V, C, P) -> RmlRelationExpression = { s, v, c, p ->
        exist<V, S, K> { w, from, k -> ComparisonWithVarNode(s, v, w, p) * InputRelations.conditionalJump(from, s, some, some) * outgoingPT(from, k, w, c) }
    }

    /**
     * A value c passes when c.compare(c0, p) holds for some node (s, v, c0, p). Several nodes on
     * the same v at the same s are therefore joined by union, not intersection.
     */
    private fun updateComparisonWithConstFilter(): ExpressionBuilder.(S, V, C) -> RmlRelationExpression = { s, v, c ->
        exist<C, P> { c0, p -> ComparisonWithConstNode(s, v, c0, p) * c.compare(c0, p) }
    }

    /**
     * Conditions that are unknown at this point are left out of conditionVar1 and conditionVar2.
     * conditionHolds lets every outcome of an unknown condition hold, so these two relations only
     * need the known conditions.
     */
    private val initConditionsProgram: StatementBlockBuilder.() -> Unit
        get() = {
            unknownCondition assign { o -> InputRelations.unsupportedCondition(o) }
            conditionVar1 assign { o, b, v, c, p -> InputRelations.comparisonWithConstCondition(o, b, v, c, p) * !unknownCondition(o) }
            conditionVar2 assign { o, b, v, w, p -> InputRelations.comparisonWithVarCondition(o, b, v, w, p) * !unknownCondition(o) }
        }

    /**
     * Reached statements, then the values, then the values each branch condition can take where
     * it is reached: any value when unknown, its one value when constant, else the values its
     * comparison takes over the constants its variables may hold.
     */
    private fun programIncrementalize(): RmlStatementBlock = StatementBlockBuilder().apply {
        // Context 0 enters only at start statements. Every other statement takes the contexts of
        // the predecessors that reach it, and through a conditional jump only when outcome b can
        // hold.
        incrementalize(reached) { s, k ->
            curContextFilter(k) * exist<M> { m -> InputRelations.startStmt(m, s) } +
                exist<S> { p -> reached(p, k) * InputRelations.unconditionalJump(p, s) } +
                exist<S, O, B> { p, o, b -> InputRelations.conditionalJump(p, s, o, b) * conditionHolds(p, k, o, b) }
        }
        // Values are computed from this round's reached set. conditionHolds is then updated from
        // those values, and it widens reached on the next pass.
        call(updatePointsTo)
        call(updateConditions)
    }.buildStatementBlock()

    /**
     * Values enter s along the jumps that can be taken, through the filters of the branch s
     * starts; an assignment replaces the value of its variable.
     */
    private fun updatePointsToIncrementalize(): RmlStatementBlock = StatementBlockBuilder().apply {
        // Kotlin gives * precedence over +, so outgoingPTFilter and ComparisonWithConstFilter
        // narrow only the values arriving along conditional jumps. Values arriving along
        // unconditional jumps pass unfiltered.
        incomingPT unite { s, k, v, c ->
            exist<S> { p -> InputRelations.unconditionalJump(p, s) * outgoingPT(p, k, v, c) } +
                exist<S, O, B> { p, o, b -> InputRelations.conditionalJump(p, s, o, b) * conditionHolds(p, k, o, b) * outgoingPT(p, k, v, c) } *
                outgoingPTFilter(s, v, c) * ComparisonWithConstFilter(s, v, c)
        }
        // Example: at s: x = y, with incoming y in {1, 2} and x in {5}, the second term gives x in
        // {1, 2} and the third passes y through unchanged. The 5 held by x is dropped because s
        // assigns x.
        outgoingPT unite { s, k, v, c ->
            reached(s, k) * AssignmentFromConstAll(s, v, c) +
                exist<V> { w -> InputRelations.assignmentFromVar(s, v, w) * incomingPT(s, k, w, c) } +
                incomingPT(s, k, v, c) * !exist<C> { c0 -> AssignmentFromConstAll(s, v, c0) } * !exist<V> { w -> InputRelations.assignmentFromVar(s, v, w) }
        }
    }.buildStatementBlock()

    /**
     * For v op c, outcome b holds if some value c1 that v may hold on exit from the jump statement
     * s satisfies c1.compare(c, p). For v op w, some pair of values of v and w must satisfy it. An
     * unknown condition leaves b unconstrained, so every outcome holds.
     */
    private val updateConditionsProgram: StatementBlockBuilder.() -> Unit
        get() = {
            unknownCondition unite UpdateConditionsRelation
            conditionHolds unite { s, k, o, b ->
                reached(s, k) * InputRelations.conditionalJump(s, some, o, some) * (
                    unknownCondition(o) + InputRelations.constantCondition(o, b) +
                        exist<V, C, P> { v, c, p -> conditionVar1(o, b, v, c, p) * exist<C> { c1 -> outgoingPT(s, k, v, c1) * c1.compare(c, p) } } +
                        exist<V, V, P> { v, w, p ->
                            conditionVar2(o, b, v, w, p) * exist<C, C> { c1, c2 -> outgoingPT(s, k, v, c1) * outgoingPT(s, k, w, c2) * c1.compare(c2, p) }
                        })
            }
        }
}

/**
 * Each relation builds its column domain names by instantiating the domain classes with
 * createInstance. Every class listed must therefore have a constructor with no required parameters,
 * or initializing these top-level values throws. The list order must match the type parameters,
 * giving one name per column.
 */
val reached = RmlRelation2<S, K>("Reached", listOf(S::class, K::class).map { it.createInstance().domainTypeName })
/**
 * Values of v on entry to s in context k.
 */
val incomingPT = RmlRelation4<S, K, V, C>("IncomingPT", listOf(S::class, K::class, V::class, C::class).map { it.createInstance().domainTypeName })
/**
 * Values of v on exit from s in context k, after any assignment at s.
 */
val outgoingPT = RmlRelation4<S, K, V, C>("OutgoingPT", listOf(S::class, K::class, V::class, C::class).map { it.createInstance().domainTypeName })
val cumulativeReached = RmlRelation2<S, K>("CumulativeReached", listOf(S::class, K::class).map { it.createInstance().domainTypeName })
/**
 * Outcomes b of the condition o of the conditional jump at s that can occur in context k.
 */
val conditionHolds = RmlRelation4<S, K, O, B>("ConditionHolds", listOf(S::class, K::class, O::class, B::class).map { it.createInstance().domainTypeName })
val equalityToConstNode = RmlRelation3<S, V, C>("EqualityToConstNode", listOf(S::class, V::class, C::class).map { it.createInstance().domainTypeName })
val nonEqualityToConstNode = RmlRelation3<S, V, C>("NonEqualityToConstNode", listOf(S::class, V::class, C::class).map { it.createInstance().domainTypeName })
/**
 * Values of v allowed on entry to s by equality branches; where s starts no == branch on v, every
 * value is allowed.
 */
val equalityToConstFilter = RmlRelation3<S, V, C>("EqualityToConstFilter", listOf(S::class, V::class, C::class).map { it.createInstance().domainTypeName })
/**
 * Filter applied to incoming values at branch targets; see initOutgoingPTFilter.
 */
val outgoingPTFilter = RmlRelation3<S, V, C>("OutgoingPTFilter", listOf(S::class, V::class, C::class).map { it.createInstance().domainTypeName })

/**
 * Contexts in which start statements are reached; only 0.
 */
val curContextFilter = RmlRelation1<K>("CurContextFilter", listOf(K::class).map { it.createInstance().domainTypeName })
/**
 * Constant comparisons of the conditions that were not unknown at initialization.
 */
val conditionVar1 = RmlRelation5<O, B, V, C, P>("ConditionVar1", listOf(O::class, B::class, V::class, C::class, P::class).map { it.createInstance().domainTypeName })
/**
 * Variable comparisons of the conditions that were not unknown at initialization.
 */
val conditionVar2 = RmlRelation5<O, B, V, V, P>("ConditionVar2", listOf(O::class, B::class, V::class, V::class, P::class).map { it.createInstance().domainTypeName })
/**
 * Seeded from unsupportedCondition and grown by UpdateConditionsRelation during the loop.
 */
val unknownCondition = RmlRelation1<O>("UnknownCondition", listOf(O::class).map { it.createInstance().domainTypeName })
