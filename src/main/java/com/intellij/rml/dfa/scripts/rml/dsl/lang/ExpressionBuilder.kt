/*
 * Turns calls on typed domain values and relation objects into RML expression tree nodes, so that
 * rule bodies can be written as ordinary Kotlin lambdas. Each domain value carries a
 * RelationArgument, such as a constant, a regexp, a custom function, the iteration counter or a
 * generated attribute variable. Relation calls, comparisons, predefined predicates, boolean
 * operators and order expressions combine these arguments into RmlRelationExpression nodes.
 * Quantifiers find the domain class of each lambda parameter by reflection, create bound variables
 * through the NameGenerator, and then run the lambda on them. If/Else and When build their
 * branches in new builders that reuse the same NameGenerator, and When is lowered into nested
 * if-else nodes.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.lang

import com.intellij.rml.dfa.api.rml.DFAConstants
import com.intellij.rml.dfa.scripts.rml.ast.RelExprPredefinedPredicate
import com.intellij.rml.dfa.scripts.rml.dsl.ast.AttributeBinOp
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlAtomicExpr
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlBinaryExpr
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlBooleanExpression
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlCondition
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlDisableSemiNaiveExpr
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlIfExpr
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlOrderExpr
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlPredefinedPredicateExpr
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlQuantifyExpr
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlUnaryExpr
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlVariableComparisonExpr
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlVariableEquivalenceExpr
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlWhenExpr
import com.intellij.rml.dfa.summaries.DFAInternalException
import com.intellij.rml.dfa.summaries.RmlParseException
import kotlin.jvm.internal.Lambda
import kotlin.reflect.KClass
import kotlin.reflect.full.createInstance
import kotlin.reflect.jvm.ExperimentalReflectionOnLambdas
import kotlin.reflect.jvm.reflect

/**
 * Each builder method returns a new node and keeps nothing from earlier calls. The only state the
 * builder carries is varNameGen, which it passes on to the builders it creates for branches.
 */
@RmlDslMarker
class ExpressionBuilder(private val varNameGen: NameGenerator) : IConditionBuilder {

    // Always null; serves as a placeholder in DSL expressions.
    val some: Nothing? = null


    /**
     * Creates a fresh T by reflection, so T needs a constructor callable with no arguments, then
     * sets its argument to the true or false constant from DFAConstants. Because the function is
     * inline and reified, the caller picks the class, as in const<T>(true).
     */
    inline fun <reified T: RmlDomainType<*>> const(value: Boolean): T =
            (if (value) DFAConstants.trueValue else DFAConstants.falseValue)
                .let { T::class.createInstance().apply { this.argument = ConstValue(it) } }

    /**
     * Builds the same kind of value, but with the string itself wrapped as a ConstValue, so it is
     * taken literally and not as a pattern.
     */
    inline fun <reified T: RmlDomainType<*>> const(value: String): T =
            value
                .let { T::class.createInstance().apply { this.argument = ConstValue(it) } }

    /**
     * Wraps the string in RegexpValue instead of ConstValue. That makes it a different kind of
     * argument from the literal made by the string const.
     */
    inline fun <reified T: RmlDomainType<*>> regexp(value: String): T =
            value
                .let { T::class.createInstance().apply { this.argument = RegexpValue(it) } }

    /**
     * The argument is a CustomFunction keyed by the relation's name. Its lambda reads the tuple
     * count from the relation state it is given and converts it with toInt.
     */
    inline fun <reified T: RmlDomainType<*>> numOfTuples(relation: RmlRelation): T =
            T::class.createInstance()
                .apply { this.argument = CustomFunction(relation.name) { rs -> rs.numOfTuples.toInt() } }

    /**
     * Follows the same pattern as numOfTuples, but reads the named relation's BDD node count.
     */
    inline fun <reified T: RmlDomainType<*>> numOfBDDNodes(relation: RmlRelation): T =
            T::class.createInstance()
                .apply { this.argument = CustomFunction(relation.name) { rs -> rs.numOfBDDNodes.toInt() } }

    /**
     * Sums column domainIndex over every tuple. For tuples [1, 5] and [2, 7] with domainIndex 1,
     * the result is 5 + 7 = 12.
     */
    inline fun <reified T: RmlDomainType<*>> sumOf(relation: RmlRelation, domainIndex: Int): T =
            T::class.createInstance()
                .apply { this.argument = CustomFunction(relation.name) { rs -> rs.allTuples.map { it[domainIndex]} .sum() } }

    /**
     * CurRMLIteration takes no arguments here, so no iteration number is fixed when the expression
     * is built.
     */
    inline fun <reified T: RmlDomainType<*>> curIteration(): T =
            T::class.createInstance()
                .apply { this.argument = CurRMLIteration() }

    /**
     * The exist overloads for one to four bound variables differ only in the arity of the lambda.
     * Each passes EXIST together with the lambda to the buildRmlQuantifyExpr of the same arity.
     */
    fun <T: RmlDomainType<*>>exist(body: (T) -> RmlRelationExpression) =
            buildRmlQuantifyExpr(RmlQuantifyExpr.QuantifierType.EXIST, body)

    fun <T1: RmlDomainType<*>, T2: RmlDomainType<*>>exist(body: (T1, T2) -> RmlRelationExpression) =
            buildRmlQuantifyExpr(RmlQuantifyExpr.QuantifierType.EXIST, body)

    fun <T1: RmlDomainType<*>, T2: RmlDomainType<*>, T3: RmlDomainType<*>>exist(body: (T1, T2, T3) -> RmlRelationExpression) =
            buildRmlQuantifyExpr(RmlQuantifyExpr.QuantifierType.EXIST, body)

    fun <T1: RmlDomainType<*>, T2: RmlDomainType<*>, T3: RmlDomainType<*>, T4: RmlDomainType<*>>exist(body: (T1, T2, T3, T4) -> RmlRelationExpression) =
            buildRmlQuantifyExpr(RmlQuantifyExpr.QuantifierType.EXIST, body)

    /**
     * These are the FORALL counterparts of the exist overloads, and they handle parameters the
     * same way.
     */
    fun <T: RmlDomainType<*>>forAll(body: (T) -> RmlRelationExpression) =
            buildRmlQuantifyExpr(RmlQuantifyExpr.QuantifierType.FORALL, body)

    fun <T1: RmlDomainType<*>, T2: RmlDomainType<*>>forAll(body: (T1, T2) -> RmlRelationExpression) =
            buildRmlQuantifyExpr(RmlQuantifyExpr.QuantifierType.FORALL, body)

    fun <T1: RmlDomainType<*>, T2: RmlDomainType<*>, T3: RmlDomainType<*>>forAll(body: (T1, T2, T3) -> RmlRelationExpression) =
            buildRmlQuantifyExpr(RmlQuantifyExpr.QuantifierType.FORALL, body)

    fun <T1: RmlDomainType<*>, T2: RmlDomainType<*>, T3: RmlDomainType<*>, T4: RmlDomainType<*>>forAll(body: (T1, T2, T3, T4) -> RmlRelationExpression) =
            buildRmlQuantifyExpr(RmlQuantifyExpr.QuantifierType.FORALL, body)

    /**
     * Gets one domain instance and its attribute variable, and records a quantifier made of the
     * variable's name and the domain's type name. It then calls body on that same instance, so the
     * body's references point at the quantified variable. The cast is unchecked, because the
     * instance is built from the reflected parameter class.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T: RmlDomainType<*>>buildRmlQuantifyExpr(
            type: RmlQuantifyExpr.QuantifierType,
            body: (T) -> RmlRelationExpression
    ): RmlQuantifyExpr {
        // [0] throws IndexOutOfBoundsException if createArgumentInstances returns an empty list.
        val (arg, attrVar) = createArgumentInstances(body, 1)[0]

        return RmlQuantifyExpr(
                type,
                listOf(arg).zip(listOf(attrVar)).map { (domain, attr) -> RmlQuantifyExpr.Quantifier(attr.name, domain.domainTypeName) },
                body(arg as T)
        )
    }

    /**
     * Destructuring into a1 and a2 throws if fewer than two pairs come back.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T1: RmlDomainType<*>, T2: RmlDomainType<*>> buildRmlQuantifyExpr(
            type: RmlQuantifyExpr.QuantifierType,
            body: (T1, T2) -> RmlRelationExpression
    ): RmlQuantifyExpr {
        // Parameters are created left to right, which decides which generated name is paired
        // with which domain in the quantifier list.
        val (a1, a2) = createArgumentInstances(body, 2)
        val (arg1, attrVar1) = a1
        val (arg2, attrVar2) = a2

        // The quantifier list is complete before body runs, and body receives the very instances
        // whose variables the list names.
        return RmlQuantifyExpr(
            type,
            listOf(arg1, arg2).zip(listOf(attrVar1, attrVar2)).map { (domain, attr) -> RmlQuantifyExpr.Quantifier(attr.name, domain.domainTypeName) },
            body(arg1 as T1, arg2 as T2)
        )
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T1: RmlDomainType<*>, T2: RmlDomainType<*>, T3: RmlDomainType<*>> buildRmlQuantifyExpr(
            type: RmlQuantifyExpr.QuantifierType,
            body: (T1, T2, T3) -> RmlRelationExpression
    ): RmlQuantifyExpr {
        // Three-variable form. Its quantifier list keeps the lambda's parameter order, so a lambda
        // { a, b, c -> ... } lists a's variable first.
        val (a1, a2, a3) = createArgumentInstances(body, 3)
        val (arg1, attrVar1) = a1
        val (arg2, attrVar2) = a2
        val (arg3, attrVar3) = a3

        return RmlQuantifyExpr(
                type,
                listOf(arg1, arg2, arg3).zip(listOf(attrVar1, attrVar2, attrVar3)).map { (domain, attr) -> RmlQuantifyExpr.Quantifier(attr.name, domain.domainTypeName) },
                body(arg1 as T1, arg2 as T2, arg3 as T3)
        )
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T1: RmlDomainType<*>, T2: RmlDomainType<*>, T3: RmlDomainType<*>, T4: RmlDomainType<*>> buildRmlQuantifyExpr(
            type: RmlQuantifyExpr.QuantifierType,
            body: (T1, T2, T3, T4) -> RmlRelationExpression
    ): RmlQuantifyExpr {
        // Four-variable form, the largest arity offered for exist and forAll.
        val (a1, a2, a3, a4) = createArgumentInstances(body, 4)
        val (arg1, attrVar1) = a1
        val (arg2, attrVar2) = a2
        val (arg3, attrVar3) = a3
        val (arg4, attrVar4) = a4

        return RmlQuantifyExpr(
                type,
                listOf(arg1, arg2, arg3, arg4).zip(listOf(attrVar1, attrVar2, attrVar3, attrVar4)).map { (domain, attr) -> RmlQuantifyExpr.Quantifier(attr.name, domain.domainTypeName) },
                body(arg1 as T1, arg2 as T2, arg3 as T3, arg4 as T4)
        )
    }

    /**
     * Generics are erased, so a lambda's reflected parameter metadata is the only way to learn
     * which domain class each bound variable needs; reflect() returns null when that metadata is
     * unavailable, which is treated as an internal error. An object implementing the function type
     * has no such metadata: its own invoke method (not the erased bridge) gives the classes.
     */
    @OptIn(ExperimentalReflectionOnLambdas::class)
    @Suppress("UNCHECKED_CAST")
    private fun createArgumentInstances(body: Function<RmlRelationExpression>, count: Int): List<Pair<RmlDomainType<*>, AttributeVar>> =
        if (body is Lambda<*>) {
            // count is not used on this path. The result has one pair per reflected parameter, and
            // each source parameter name is handed to createArgumentInstance.
            val bodyInfo = body.reflect() ?: throw DFAInternalException()
            bodyInfo.parameters.map { createArgumentInstance(it.getKClassUnsafe(), it.name, varNameGen) }
        } else {
            // Filtering by count skips invoke overloads of other arities, and skipping bridges
            // avoids the erased signature. first throws NoSuchElementException if no such method
            // exists.
            val invoke = body.javaClass.methods.first { it.name == "invoke" && it.parameterCount == count && !it.isBridge }
            // There is no source parameter name here, so null is passed as the name. Each Java
            // parameter class is turned into a KClass and cast to a domain class without a check.
            invoke.parameterTypes.map { createArgumentInstance(it.kotlin as KClass<RmlDomainType<*>>, null, varNameGen) }
        }

    /**
     * A null argument marks a column left open. It becomes an Underscore argument instead of a
     * variable or constant.
     */
    private fun <T: RmlDomainType<*>> getArgument(attr: T?): RelationArgument =
            if (attr == null) Underscore() else attr.argument

    /**
     * Relation call syntax maps arguments position by position onto the relation's columns. Any
     * argument that is omitted or null becomes Underscore, so rel(attr2 = y) on a two-column
     * relation yields [Underscore, y.argument].
     */
    operator fun <T: RmlDomainType<*>> RmlRelation1<T>.invoke(attr: T? = null): RmlAtomicExpr =
            RmlAtomicExpr(
                    name,
                    listOf(attr).map { getArgument(it) }
            )

    /**
     * The same rule applies to the overloads for arities two to seven. Each declared type
     * parameter ties an argument's domain class to its column.
     */
    operator fun <T1: RmlDomainType<*>, T2: RmlDomainType<*>> RmlRelation2<T1, T2>.invoke(
            attr1: T1? = null,
            attr2: T2? = null
    ): RmlAtomicExpr = RmlAtomicExpr(
            name,
            listOf(attr1, attr2).map { getArgument(it) }
    )

    operator fun <T1: RmlDomainType<*>, T2: RmlDomainType<*>, T3: RmlDomainType<*>> RmlRelation3<T1, T2, T3>.invoke(
            attr1: T1? = null,
            attr2: T2? = null,
            attr3: T3? = null
    ): RmlAtomicExpr = RmlAtomicExpr(
            name,
            listOf(attr1, attr2, attr3).map { getArgument(it) }
    )

    operator fun <T1: RmlDomainType<*>, T2: RmlDomainType<*>, T3: RmlDomainType<*>, T4: RmlDomainType<*>> RmlRelation4<T1, T2, T3, T4>.invoke(
            attr1: T1? = null,
            attr2: T2? = null,
            attr3: T3? = null,
            attr4: T4? = null
    ): RmlAtomicExpr = RmlAtomicExpr(
            name,
            listOf(attr1, attr2, attr3, attr4).map { getArgument(it) }
    )

    operator fun <T1: RmlDomainType<*>, T2: RmlDomainType<*>, T3: RmlDomainType<*>, T4: RmlDomainType<*>,
            T5: RmlDomainType<*>> RmlRelation5<T1, T2, T3, T4, T5>.invoke(
            attr1: T1? = null,
            attr2: T2? = null,
            attr3: T3? = null,
            attr4: T4? = null,
            attr5: T5? = null
    ): RmlAtomicExpr = RmlAtomicExpr(
            name,
            listOf(attr1, attr2, attr3, attr4, attr5).map { getArgument(it) }
    )

    operator fun <T1: RmlDomainType<*>, T2: RmlDomainType<*>, T3: RmlDomainType<*>, T4: RmlDomainType<*>,
            T5: RmlDomainType<*>, T6: RmlDomainType<*>> RmlRelation6<T1, T2, T3, T4, T5, T6>.invoke(
            attr1: T1? = null,
            attr2: T2? = null,
            attr3: T3? = null,
            attr4: T4? = null,
            attr5: T5? = null,
            attr6: T6? = null
    ): RmlAtomicExpr = RmlAtomicExpr(
            name,
            listOf(attr1, attr2, attr3, attr4, attr5, attr6).map { getArgument(it) }
    )

    operator fun <T1: RmlDomainType<*>, T2: RmlDomainType<*>, T3: RmlDomainType<*>, T4: RmlDomainType<*>,
            T5: RmlDomainType<*>, T6: RmlDomainType<*>, T7: RmlDomainType<*>> RmlRelation7<T1, T2, T3, T4, T5, T6, T7>.invoke(
            attr1: T1? = null,
            attr2: T2? = null,
            attr3: T3? = null,
            attr4: T4? = null,
            attr5: T5? = null,
            attr6: T6? = null,
            attr7: T7? = null
    ): RmlAtomicExpr = RmlAtomicExpr(
            name,
            listOf(attr1, attr2, attr3, attr4, attr5, attr6, attr7).map { getArgument(it) }
    )

    /**
     * None(...) builds the FALSE predefined predicate over the given arguments. Unlike relation
     * calls, every argument is required and non-null here, so no Underscore is ever produced.
     */
    operator fun <T1: RmlDomainType<*>> None.invoke(
            arg: T1
    ): RmlPredefinedPredicateExpr = RmlPredefinedPredicateExpr(
        RelExprPredefinedPredicate.Predicates.FALSE, listOf(arg).map { it.argument }
    )

    /**
     * These overloads for two to five arguments repeat the FALSE predicate and keep the argument
     * order.
     */
    operator fun <T1: RmlDomainType<*>, T2: RmlDomainType<*>> None.invoke(
        arg1: T1, arg2: T2
    ): RmlPredefinedPredicateExpr = RmlPredefinedPredicateExpr(
        RelExprPredefinedPredicate.Predicates.FALSE, listOf(arg1, arg2).map { it.argument }
    )

    operator fun <T1: RmlDomainType<*>, T2: RmlDomainType<*>, T3: RmlDomainType<*>> None.invoke(
        arg1: T1, arg2: T2, arg3: T3
    ): RmlPredefinedPredicateExpr = RmlPredefinedPredicateExpr(
        RelExprPredefinedPredicate.Predicates.FALSE, listOf(arg1, arg2, arg3).map { it.argument }
    )

    operator fun <T1: RmlDomainType<*>, T2: RmlDomainType<*>, T3: RmlDomainType<*>, T4: RmlDomainType<*>> None.invoke(
        arg1: T1, arg2: T2, arg3: T3, arg4: T4
    ): RmlPredefinedPredicateExpr = RmlPredefinedPredicateExpr(
        RelExprPredefinedPredicate.Predicates.FALSE, listOf(arg1, arg2, arg3, arg4).map { it.argument }
    )

    operator fun <T1: RmlDomainType<*>, T2: RmlDomainType<*>, T3: RmlDomainType<*>, T4: RmlDomainType<*>,
            T5: RmlDomainType<*>> None.invoke(
        arg1: T1, arg2: T2, arg3: T3, arg4: T4, arg5: T5
    ): RmlPredefinedPredicateExpr = RmlPredefinedPredicateExpr(
        RelExprPredefinedPredicate.Predicates.FALSE, listOf(arg1, arg2, arg3, arg4, arg5).map { it.argument }
    )

    /**
     * The receiver is the object Any of this package, so Any(x, …) builds the TRUE predefined
     * predicate.
     */
    operator fun <T1: RmlDomainType<*>> Any.invoke(
        arg: T1
    ): RmlPredefinedPredicateExpr = RmlPredefinedPredicateExpr(
        RelExprPredefinedPredicate.Predicates.TRUE, listOf(arg).map { it.argument }
    )

    operator fun <T1: RmlDomainType<*>, T2: RmlDomainType<*>> Any.invoke(
            arg1: T1, arg2: T2
    ): RmlPredefinedPredicateExpr = RmlPredefinedPredicateExpr(
            RelExprPredefinedPredicate.Predicates.TRUE, listOf(arg1, arg2).map { it.argument }
    )

    operator fun <T1: RmlDomainType<*>, T2: RmlDomainType<*>, T3: RmlDomainType<*>> Any.invoke(
            arg1: T1, arg2: T2, arg3: T3
    ): RmlPredefinedPredicateExpr = RmlPredefinedPredicateExpr(
            RelExprPredefinedPredicate.Predicates.TRUE, listOf(arg1, arg2, arg3).map { it.argument }
    )

    operator fun <T1: RmlDomainType<*>, T2: RmlDomainType<*>, T3: RmlDomainType<*>, T4: RmlDomainType<*>> Any.invoke(
            arg1: T1, arg2: T2, arg3: T3, arg4: T4
    ): RmlPredefinedPredicateExpr = RmlPredefinedPredicateExpr(
            RelExprPredefinedPredicate.Predicates.TRUE, listOf(arg1, arg2, arg3, arg4).map { it.argument }
    )

    operator fun <T1: RmlDomainType<*>, T2: RmlDomainType<*>, T3: RmlDomainType<*>, T4: RmlDomainType<*>,
            T5: RmlDomainType<*>> Any.invoke(
            arg1: T1, arg2: T2, arg3: T3, arg4: T4, arg5: T5
    ): RmlPredefinedPredicateExpr = RmlPredefinedPredicateExpr(
            RelExprPredefinedPredicate.Predicates.TRUE, listOf(arg1, arg2, arg3, arg4, arg5).map { it.argument }
    )

    /**
     * Keeps whichever operator the comparison holds: relationalOp when it is non-null, otherwise
     * eqOp. Only the negation flag is flipped, so applying ! twice restores the original flags.
     * The result is a comparison, not a unary NOT node.
     */
    operator fun RmlVariableComparisonExpr.not(): RmlVariableComparisonExpr =
            relationalOp?.let {
                RmlVariableComparisonExpr(left, right, it, !negation)
            } ?: RmlVariableComparisonExpr(left, right, eqOp, !negation)

    /**
     * Builds an EQ comparison between the two arguments, with this on the left and other on the
     * right.
     */
    infix fun <S: DomainElementType, T: RmlDomainType<S>> T.eq(other: T): RmlVariableComparisonExpr =
        RmlVariableComparisonExpr(this.argument, other.argument, AttributeBinOp.EQ)

    /**
     * Pairs this value's argument with a whole relation expression instead of with another
     * argument.
     */
    fun <B: DomainElementType> RmlDomainType<B>.equivalent(other: RmlRelationExpression): RmlVariableEquivalenceExpr =
        RmlVariableEquivalenceExpr(this.argument, other)

    /**
     * less, greater, lessEqu and greaterEqu differ only in the AttributeBinOp they pass. Here LT
     * means the left argument is less than the right one.
     */
    inline fun <S: DomainElementType, T: RmlDomainType<S>> T.less(other: T): RmlVariableComparisonExpr =
            RmlVariableComparisonExpr(this.argument, other.argument, AttributeBinOp.LT)

    /**
     * Compares t with the true constant. const<T>(true) creates a fresh T only to obtain its
     * argument.
     */
    inline fun <S: DomainElementType, reified T: RmlDomainType<S>> constTrue(t: T): RmlVariableComparisonExpr =
        RmlVariableComparisonExpr(t.argument, const<T>(true).argument, AttributeBinOp.EQ)

    /**
     * This is the same construction as constTrue(t), but against the false constant.
     */
    inline fun <S: DomainElementType, reified T: RmlDomainType<S>> constFalse(t: T): RmlVariableComparisonExpr =
        RmlVariableComparisonExpr(t.argument, const<T>(false).argument, AttributeBinOp.EQ)

    /**
     * The true or false constant itself, typed by where it is used, as in `b eq constTrue()`.
     */
    inline fun <reified T: RmlDomainType<*>> constTrue(): T = const<T>(true)

    /**
     * This mirrors constTrue(), giving the false constant typed by where it is used.
     */
    inline fun <reified T: RmlDomainType<*>> constFalse(): T = const<T>(false)

    inline fun <S: DomainElementType, T: RmlDomainType<S>> T.greater(other: T): RmlVariableComparisonExpr =
        RmlVariableComparisonExpr(this.argument, other.argument, AttributeBinOp.GT)

    inline fun <S: DomainElementType, T: RmlDomainType<S>> T.lessEqu(other: T): RmlVariableComparisonExpr =
            RmlVariableComparisonExpr(this.argument, other.argument, AttributeBinOp.LTEQ)

    inline fun <S: DomainElementType, T: RmlDomainType<S>> T.greaterEqu(other: T): RmlVariableComparisonExpr =
            RmlVariableComparisonExpr(this.argument, other.argument, AttributeBinOp.GTEQ)

    /**
     * op is a domain value whose argument acts as the operator. That lets the operator itself be a
     * variable or constant of domain W instead of a fixed AttributeBinOp.
     */
    fun <S: DomainElementType, P: DomainElementType, T: RmlDomainType<S>, W: RmlDomainType<P>> T.compare(other: T, op: W): RmlVariableComparisonExpr =
            RmlVariableComparisonExpr(this.argument, other.argument, op.argument)

    /**
     * Builds the BINARY_EXPANSION predefined predicate with mask first and bit second.
     */
    fun <C: DomainElementType, I: DomainElementType, T1: RmlDomainType<C>, T2: RmlDomainType<I>> binaryExpansion(mask: T1, bit: T2) =
        RmlPredefinedPredicateExpr(RelExprPredefinedPredicate.Predicates.BINARY_EXPANSION, listOf(mask.argument, bit.argument))

    /**
     * + maps to OR and * maps to AND. By Kotlin precedence, a * b + c therefore builds (a AND b)
     * OR c, and a * (b + c) needs explicit parentheses.
     */
    operator fun RmlRelationExpression.plus(other: RmlRelationExpression) =
            RmlBinaryExpr(this, other, RmlBinaryExpr.RelationBinOp.OR)

    operator fun RmlRelationExpression.times(other: RmlRelationExpression) =
            RmlBinaryExpr(this, other, RmlBinaryExpr.RelationBinOp.AND)

    /**
     * The left operand is the premise and the right operand the conclusion of the IMPLICATE node.
     */
    infix fun RmlRelationExpression.implies(other: RmlRelationExpression) =
            RmlBinaryExpr(this, other, RmlBinaryExpr.RelationBinOp.IMPLICATE)

    /**
     * Passes an empty list of starting relations.
     */
    fun <T: RmlDomainType<*>> RmlRelationExpression.order(attr: T, max: Int) =
        RmlOrderExpr(this, attr.argument, emptyList(), max)

    /**
     * Only the names of the starting relations are kept, in the order they were given.
     */
    fun <T: RmlDomainType<*>> RmlRelationExpression.order(attr: T, max: Int, vararg startingFrom: RmlRelation) =
        RmlOrderExpr(this, attr.argument, startingFrom.map { it.name }, max)

    /**
     * Wraps any relation expression in a unary NOT node, while comparisons get their own not
     * above.
     */
    operator fun RmlRelationExpression.not() =
            RmlUnaryExpr(this, RmlUnaryExpr.RelationUnaryOp.NOT)

    /**
     * Builds the true branch in a fresh builder that shares varNameGen, so variables created
     * inside the branch draw names from the same generator as the enclosing scope. The result is
     * only a PartialIfExpr until Else supplies the false branch.
     */
    fun If(condition: RmlBooleanExpression, builder: ExpressionBuilder.() -> RmlRelationExpression): PartialIfExpr {
        val trueBranch = ExpressionBuilder(varNameGen).run(builder)
        return PartialIfExpr(RmlCondition.BooleanCondition(condition), trueBranch)
    }

    /**
     * Works like the boolean If, but the condition is a relation expression wrapped as a
     * RelationCondition.
     */
    fun If(condition: RmlRelationExpression, builder: ExpressionBuilder.() -> RmlRelationExpression): PartialIfExpr {
        val trueBranch = ExpressionBuilder(varNameGen).run(builder)
        return PartialIfExpr(RmlCondition.RelationCondition(condition), trueBranch)
    }

    /**
     * Holds the condition and true branch between If and Else. As declared it is not an
     * RmlRelationExpression, so an If without Else cannot stand as an expression.
     */
    class PartialIfExpr(val condition: RmlCondition, val trueBranch: RmlRelationExpression)

    /**
     * Builds the false branch in another fresh builder sharing varNameGen, then combines it with
     * the stored condition and true branch.
     */
    infix fun PartialIfExpr.Else(builder: ExpressionBuilder.() -> RmlRelationExpression): RmlIfExpr {
        val falseBranch = ExpressionBuilder(varNameGen).run(builder)
        return RmlIfExpr(this.condition, this.trueBranch, falseBranch)
    }

    /**
     * Collects branches in the order Then is called, and that order becomes the order of the
     * nested tests in When.
     */
    class WhenBuilder {
        class DefaultType {}
        /**
         * Default is the token on the left of Default Then expr. Its own DefaultType overload of
         * Then sets the default branch.
         */
        val Default = DefaultType()
        private val branches = mutableListOf<Pair<RmlCondition, RmlRelationExpression>>()
        /**
         * Remains null until Default Then runs. If Default Then is called more than once, the last
         * call wins.
         */
        private var defaultExpr: RmlRelationExpression? = null

        /**
         * Then has one overload for each condition form, and each overload appends a branch of the
         * matching RmlCondition kind.
         */
        infix fun RmlRelationExpression.Then(expr: RmlRelationExpression) {
            branches.add(RmlCondition.RelationCondition(this) to expr)
        }

        infix fun DefaultType.Then(expr: RmlRelationExpression) {
            defaultExpr = expr
        }

        infix fun RmlBooleanExpression.Then(expr: RmlRelationExpression) {
            branches.add(RmlCondition.BooleanCondition(this) to expr)
        }

        /**
         * Throws RmlParseException whenever no default was given, even if branches exist. A When
         * with only a default is accepted.
         */
        fun build() = RmlWhenExpr(
            branches,
            defaultExpr
                ?: throw RmlParseException("Default branch is not specified in When expression")
        )
    }

    /**
     * The RmlWhenExpr from build only checks for a default and carries the branches. The node
     * returned is a nested if-else chain: c1 Then e1, c2 Then e2 and Default Then d become
     * If(c1){e1} Else {If(c2){e2} Else {d}}.
     */
    fun When(builder: WhenBuilder.() -> Unit): RmlRelationExpression {
        return WhenBuilder().apply { builder() }.build().let { whenExpr ->
            buildIfElseExpr(whenExpr.branches, whenExpr.defaultExpr)
        }
    }

    /**
     * Runs body once, immediately, and wraps its result.
     */
    fun disableSemiNaive(body: () -> RmlRelationExpression): RmlRelationExpression =
            RmlDisableSemiNaiveExpr(body())

    /**
     * Each level handles the first branch and recurses on the rest, so the nesting depth equals
     * the number of branches. With no branches left, the default is returned as it is.
     */
    private fun buildIfElseExpr(
            branches: List<Pair<RmlCondition, RmlRelationExpression>>,
            defaultExpr: RmlRelationExpression
    ): RmlRelationExpression =
            if (branches.isEmpty()) defaultExpr
            else {
                val (cond, expr) = branches[0]
                // Two arms are needed because cond.expr has a different static type in each arm,
                // which selects the matching If overload. Each branch lambda ignores its builder
                // receiver and returns the already-built expression.
                when (cond) {
                    is RmlCondition.BooleanCondition -> If(cond.expr) { expr } Else {
                        buildIfElseExpr(branches.drop(1), defaultExpr)
                    }
                    is RmlCondition.RelationCondition -> If(cond.expr) { expr } Else {
                        buildIfElseExpr(branches.drop(1), defaultExpr)
                    }
                }
            }
}
