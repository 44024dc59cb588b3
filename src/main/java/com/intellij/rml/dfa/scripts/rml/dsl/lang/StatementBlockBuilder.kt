/*
 * Collects DSL statements in call order and returns them as one RmlStatementBlock. Rule-based
 * assign and unite, for relations of one to seven columns, all go through addRule. The reified
 * type parameters supply the column domain classes, and addRule creates one domain object per
 * column with a generated variable name, runs the rule once with them and records an
 * RmlRelationAssignStatement naming those variables. The incrementalize overloads build their rule
 * in a separate builder through ruleBlock and wrap the result in a loop statement. Nothing is
 * evaluated here; RmlProgramTranslator reads the recorded tree later.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.lang

import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlAtomicExpr
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlBooleanVar
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlIncrementalizeStatement
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlPrintStatement
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlRelationAssignStatement
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlStatement
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlStatementBlock
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlVariableAssignStatement
import kotlin.reflect.KClass

/**
 * Builds a statement block. A rule (ExpressionBuilder.(T1, …) -> RmlRelationExpression) gets one
 * fresh domain value per column of the relation it fills; `assign` replaces the relation with the
 * rule's tuples, `unite` adds them to it.
 */
@RmlDslMarker
class StatementBlockBuilder {
    /**
     * Statements in the order the builder methods were called, which is the order they run in;
     * buildStatementBlock copies this list.
     */
    private val statements = mutableListOf<RmlStatement>()

    /**
     * Runs the rule once on fresh values of the given domain types, each bound to a new variable.
     */
    @PublishedApi
    internal fun addRule(
        relation: RmlRelation,
        unite: Boolean,
        types: List<KClass<out RmlDomainType<*>>>,
        rule: (ExpressionBuilder, List<RmlDomainType<*>>) -> RmlRelationExpression
    ) {
        // A new generator per rule, so every rule numbers its column variables from $0 again;
        // names need only be distinct within one rule. The same generator object is handed to the
        // ExpressionBuilder below, so both draw from one set of taken names.
        val nameGen = NameGenerator()
        // A null name makes createArgumentInstance generate one, so a two-column relation gets $0
        // and $1. Each domain class is built by createInstance, which throws if the class has no
        // constructor callable without arguments.
        val args = types.map { createArgumentInstance(it, null, nameGen) }
        // The rule runs right away and only once; the list keeps the order of types, so a[0]
        // belongs to column 1.
        val expression = rule(ExpressionBuilder(nameGen), args.map { it.first })
        // The variable names are stored in column order; RmlProgramTranslator.relationAssign pairs
        // them with the relation's column types and throws if their count differs from the
        // relation's column count.
        statements.add(RmlRelationAssignStatement(relation.name, args.map { it.second.name }, expression, unite))
    }

    @PublishedApi
    internal fun ruleBlock(build: StatementBlockBuilder.() -> Unit) = StatementBlockBuilder().apply(build).buildStatementBlock()

    /**
     * T1 is reified so T1::class is known at the call site; the cast a[0] as T1 holds because
     * addRule created that object from T1::class.
     */
    inline infix fun <reified T1 : RmlDomainType<*>> RmlRelation1<T1>.assign(noinline rule: ExpressionBuilder.(T1) -> RmlRelationExpression) =
        addRule(this, false, listOf(T1::class)) { b, a -> b.rule(a[0] as T1) }

    /**
     * Same as assign but with unite set to true, so the translator turns the statement into rel :=
     * rel OR rule.
     */
    inline infix fun <reified T1 : RmlDomainType<*>> RmlRelation1<T1>.unite(noinline rule: ExpressionBuilder.(T1) -> RmlRelationExpression) =
        addRule(this, true, listOf(T1::class)) { b, a -> b.rule(a[0] as T1) }

    @JvmName("assignTo")
    inline fun <reified T1 : RmlDomainType<*>> assign(relation: RmlRelation1<T1>, noinline rule: ExpressionBuilder.(T1) -> RmlRelationExpression) = relation assign rule

    @JvmName("uniteTo")
    inline fun <reified T1 : RmlDomainType<*>> unite(relation: RmlRelation1<T1>, noinline rule: ExpressionBuilder.(T1) -> RmlRelationExpression) = relation unite rule

    /**
     * The rule is wrapped as a unite in its own block, so each loop pass only adds tuples to the
     * relation and never removes earlier ones.
     */
    inline fun <reified T1 : RmlDomainType<*>> incrementalize(relation: RmlRelation1<T1>, noinline rule: ExpressionBuilder.(T1) -> RmlRelationExpression) =
        incrementalize(relation, ruleBlock { relation unite rule })

    /**
     * Two-column form: listOf(T1::class, T2::class) fixes the order, so a[0] binds column 1 and
     * a[1] column 2.
     */
    inline infix fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>> RmlRelation2<T1, T2>.assign(noinline rule: ExpressionBuilder.(T1, T2) -> RmlRelationExpression) =
        addRule(this, false, listOf(T1::class, T2::class)) { b, a -> b.rule(a[0] as T1, a[1] as T2) }

    inline infix fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>> RmlRelation2<T1, T2>.unite(noinline rule: ExpressionBuilder.(T1, T2) -> RmlRelationExpression) =
        addRule(this, true, listOf(T1::class, T2::class)) { b, a -> b.rule(a[0] as T1, a[1] as T2) }

    @JvmName("assignTo")
    inline fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>> assign(relation: RmlRelation2<T1, T2>, noinline rule: ExpressionBuilder.(T1, T2) -> RmlRelationExpression) = relation assign rule

    @JvmName("uniteTo")
    inline fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>> unite(relation: RmlRelation2<T1, T2>, noinline rule: ExpressionBuilder.(T1, T2) -> RmlRelationExpression) = relation unite rule

    inline fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>> incrementalize(relation: RmlRelation2<T1, T2>, noinline rule: ExpressionBuilder.(T1, T2) -> RmlRelationExpression) =
        incrementalize(relation, ruleBlock { relation unite rule })

    /**
     * The three- to seven-column overloads repeat the same pattern; only the number of reified
     * types and casts grows.
     */
    inline infix fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>, reified T3 : RmlDomainType<*>> RmlRelation3<T1, T2, T3>.assign(noinline rule: ExpressionBuilder.(T1, T2, T3) -> RmlRelationExpression) =
        addRule(this, false, listOf(T1::class, T2::class, T3::class)) { b, a -> b.rule(a[0] as T1, a[1] as T2, a[2] as T3) }

    inline infix fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>, reified T3 : RmlDomainType<*>> RmlRelation3<T1, T2, T3>.unite(noinline rule: ExpressionBuilder.(T1, T2, T3) -> RmlRelationExpression) =
        addRule(this, true, listOf(T1::class, T2::class, T3::class)) { b, a -> b.rule(a[0] as T1, a[1] as T2, a[2] as T3) }

    @JvmName("assignTo")
    inline fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>, reified T3 : RmlDomainType<*>> assign(relation: RmlRelation3<T1, T2, T3>, noinline rule: ExpressionBuilder.(T1, T2, T3) -> RmlRelationExpression) = relation assign rule

    @JvmName("uniteTo")
    inline fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>, reified T3 : RmlDomainType<*>> unite(relation: RmlRelation3<T1, T2, T3>, noinline rule: ExpressionBuilder.(T1, T2, T3) -> RmlRelationExpression) = relation unite rule

    inline fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>, reified T3 : RmlDomainType<*>> incrementalize(relation: RmlRelation3<T1, T2, T3>, noinline rule: ExpressionBuilder.(T1, T2, T3) -> RmlRelationExpression) =
        incrementalize(relation, ruleBlock { relation unite rule })

    inline infix fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>, reified T3 : RmlDomainType<*>, reified T4 : RmlDomainType<*>> RmlRelation4<T1, T2, T3, T4>.assign(noinline rule: ExpressionBuilder.(T1, T2, T3, T4) -> RmlRelationExpression) =
        addRule(this, false, listOf(T1::class, T2::class, T3::class, T4::class)) { b, a -> b.rule(a[0] as T1, a[1] as T2, a[2] as T3, a[3] as T4) }

    inline infix fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>, reified T3 : RmlDomainType<*>, reified T4 : RmlDomainType<*>> RmlRelation4<T1, T2, T3, T4>.unite(noinline rule: ExpressionBuilder.(T1, T2, T3, T4) -> RmlRelationExpression) =
        addRule(this, true, listOf(T1::class, T2::class, T3::class, T4::class)) { b, a -> b.rule(a[0] as T1, a[1] as T2, a[2] as T3, a[3] as T4) }

    @JvmName("assignTo")
    inline fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>, reified T3 : RmlDomainType<*>, reified T4 : RmlDomainType<*>> assign(relation: RmlRelation4<T1, T2, T3, T4>, noinline rule: ExpressionBuilder.(T1, T2, T3, T4) -> RmlRelationExpression) = relation assign rule

    @JvmName("uniteTo")
    inline fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>, reified T3 : RmlDomainType<*>, reified T4 : RmlDomainType<*>> unite(relation: RmlRelation4<T1, T2, T3, T4>, noinline rule: ExpressionBuilder.(T1, T2, T3, T4) -> RmlRelationExpression) = relation unite rule

    inline fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>, reified T3 : RmlDomainType<*>, reified T4 : RmlDomainType<*>> incrementalize(relation: RmlRelation4<T1, T2, T3, T4>, noinline rule: ExpressionBuilder.(T1, T2, T3, T4) -> RmlRelationExpression) =
        incrementalize(relation, ruleBlock { relation unite rule })

    inline infix fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>, reified T3 : RmlDomainType<*>, reified T4 : RmlDomainType<*>, reified T5 : RmlDomainType<*>> RmlRelation5<T1, T2, T3, T4, T5>.assign(noinline rule: ExpressionBuilder.(T1, T2, T3, T4, T5) -> RmlRelationExpression) =
        addRule(this, false, listOf(T1::class, T2::class, T3::class, T4::class, T5::class)) { b, a -> b.rule(a[0] as T1, a[1] as T2, a[2] as T3, a[3] as T4, a[4] as T5) }

    inline infix fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>, reified T3 : RmlDomainType<*>, reified T4 : RmlDomainType<*>, reified T5 : RmlDomainType<*>> RmlRelation5<T1, T2, T3, T4, T5>.unite(noinline rule: ExpressionBuilder.(T1, T2, T3, T4, T5) -> RmlRelationExpression) =
        addRule(this, true, listOf(T1::class, T2::class, T3::class, T4::class, T5::class)) { b, a -> b.rule(a[0] as T1, a[1] as T2, a[2] as T3, a[3] as T4, a[4] as T5) }

    @JvmName("assignTo")
    inline fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>, reified T3 : RmlDomainType<*>, reified T4 : RmlDomainType<*>, reified T5 : RmlDomainType<*>> assign(relation: RmlRelation5<T1, T2, T3, T4, T5>, noinline rule: ExpressionBuilder.(T1, T2, T3, T4, T5) -> RmlRelationExpression) = relation assign rule

    @JvmName("uniteTo")
    inline fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>, reified T3 : RmlDomainType<*>, reified T4 : RmlDomainType<*>, reified T5 : RmlDomainType<*>> unite(relation: RmlRelation5<T1, T2, T3, T4, T5>, noinline rule: ExpressionBuilder.(T1, T2, T3, T4, T5) -> RmlRelationExpression) = relation unite rule

    inline fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>, reified T3 : RmlDomainType<*>, reified T4 : RmlDomainType<*>, reified T5 : RmlDomainType<*>> incrementalize(relation: RmlRelation5<T1, T2, T3, T4, T5>, noinline rule: ExpressionBuilder.(T1, T2, T3, T4, T5) -> RmlRelationExpression) =
        incrementalize(relation, ruleBlock { relation unite rule })

    inline infix fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>, reified T3 : RmlDomainType<*>, reified T4 : RmlDomainType<*>, reified T5 : RmlDomainType<*>, reified T6 : RmlDomainType<*>> RmlRelation6<T1, T2, T3, T4, T5, T6>.assign(noinline rule: ExpressionBuilder.(T1, T2, T3, T4, T5, T6) -> RmlRelationExpression) =
        addRule(this, false, listOf(T1::class, T2::class, T3::class, T4::class, T5::class, T6::class)) { b, a -> b.rule(a[0] as T1, a[1] as T2, a[2] as T3, a[3] as T4, a[4] as T5, a[5] as T6) }

    inline infix fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>, reified T3 : RmlDomainType<*>, reified T4 : RmlDomainType<*>, reified T5 : RmlDomainType<*>, reified T6 : RmlDomainType<*>> RmlRelation6<T1, T2, T3, T4, T5, T6>.unite(noinline rule: ExpressionBuilder.(T1, T2, T3, T4, T5, T6) -> RmlRelationExpression) =
        addRule(this, true, listOf(T1::class, T2::class, T3::class, T4::class, T5::class, T6::class)) { b, a -> b.rule(a[0] as T1, a[1] as T2, a[2] as T3, a[3] as T4, a[4] as T5, a[5] as T6) }

    @JvmName("assignTo")
    inline fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>, reified T3 : RmlDomainType<*>, reified T4 : RmlDomainType<*>, reified T5 : RmlDomainType<*>, reified T6 : RmlDomainType<*>> assign(relation: RmlRelation6<T1, T2, T3, T4, T5, T6>, noinline rule: ExpressionBuilder.(T1, T2, T3, T4, T5, T6) -> RmlRelationExpression) = relation assign rule

    @JvmName("uniteTo")
    inline fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>, reified T3 : RmlDomainType<*>, reified T4 : RmlDomainType<*>, reified T5 : RmlDomainType<*>, reified T6 : RmlDomainType<*>> unite(relation: RmlRelation6<T1, T2, T3, T4, T5, T6>, noinline rule: ExpressionBuilder.(T1, T2, T3, T4, T5, T6) -> RmlRelationExpression) = relation unite rule

    inline fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>, reified T3 : RmlDomainType<*>, reified T4 : RmlDomainType<*>, reified T5 : RmlDomainType<*>, reified T6 : RmlDomainType<*>> incrementalize(relation: RmlRelation6<T1, T2, T3, T4, T5, T6>, noinline rule: ExpressionBuilder.(T1, T2, T3, T4, T5, T6) -> RmlRelationExpression) =
        incrementalize(relation, ruleBlock { relation unite rule })

    /**
     * Seven columns is the largest arity overloaded in this class.
     */
    inline infix fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>, reified T3 : RmlDomainType<*>, reified T4 : RmlDomainType<*>, reified T5 : RmlDomainType<*>, reified T6 : RmlDomainType<*>, reified T7 : RmlDomainType<*>> RmlRelation7<T1, T2, T3, T4, T5, T6, T7>.assign(noinline rule: ExpressionBuilder.(T1, T2, T3, T4, T5, T6, T7) -> RmlRelationExpression) =
        addRule(this, false, listOf(T1::class, T2::class, T3::class, T4::class, T5::class, T6::class, T7::class)) { b, a -> b.rule(a[0] as T1, a[1] as T2, a[2] as T3, a[3] as T4, a[4] as T5, a[5] as T6, a[6] as T7) }

    inline infix fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>, reified T3 : RmlDomainType<*>, reified T4 : RmlDomainType<*>, reified T5 : RmlDomainType<*>, reified T6 : RmlDomainType<*>, reified T7 : RmlDomainType<*>> RmlRelation7<T1, T2, T3, T4, T5, T6, T7>.unite(noinline rule: ExpressionBuilder.(T1, T2, T3, T4, T5, T6, T7) -> RmlRelationExpression) =
        addRule(this, true, listOf(T1::class, T2::class, T3::class, T4::class, T5::class, T6::class, T7::class)) { b, a -> b.rule(a[0] as T1, a[1] as T2, a[2] as T3, a[3] as T4, a[4] as T5, a[5] as T6, a[6] as T7) }

    @JvmName("assignTo")
    inline fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>, reified T3 : RmlDomainType<*>, reified T4 : RmlDomainType<*>, reified T5 : RmlDomainType<*>, reified T6 : RmlDomainType<*>, reified T7 : RmlDomainType<*>> assign(relation: RmlRelation7<T1, T2, T3, T4, T5, T6, T7>, noinline rule: ExpressionBuilder.(T1, T2, T3, T4, T5, T6, T7) -> RmlRelationExpression) = relation assign rule

    @JvmName("uniteTo")
    inline fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>, reified T3 : RmlDomainType<*>, reified T4 : RmlDomainType<*>, reified T5 : RmlDomainType<*>, reified T6 : RmlDomainType<*>, reified T7 : RmlDomainType<*>> unite(relation: RmlRelation7<T1, T2, T3, T4, T5, T6, T7>, noinline rule: ExpressionBuilder.(T1, T2, T3, T4, T5, T6, T7) -> RmlRelationExpression) = relation unite rule

    inline fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>, reified T3 : RmlDomainType<*>, reified T4 : RmlDomainType<*>, reified T5 : RmlDomainType<*>, reified T6 : RmlDomainType<*>, reified T7 : RmlDomainType<*>> incrementalize(relation: RmlRelation7<T1, T2, T3, T4, T5, T6, T7>, noinline rule: ExpressionBuilder.(T1, T2, T3, T4, T5, T6, T7) -> RmlRelationExpression) =
        incrementalize(relation, ruleBlock { relation unite rule })

    /**
     * Copies source into target column by column. A source with fewer columns fills the target's
     * last ones; the target's leading columns are then left free (they take every value).
     */
    fun assign(target: RmlRelation, source: RmlRelation) {
        // Names $0, $1, … one per target column; they need only be distinct within this single
        // statement, so no NameGenerator is used.
        val variables = target.domainNames.indices.map { "\$$it" }
        // takeLast lines the source up with the target's last columns. Target with 3 columns and
        // source with 2: variables [$0, $1, $2], the atom gets [$1, $2], and $0 is unconstrained.
        // With a source wider than the target, takeLast returns all the target names, and the
        // translator's column count check throws RmlParseException.
        val expression = RmlAtomicExpr(source.name, variables.takeLast(source.domainNames.size).map { AttributeVar(it) })
        // unite is false, so the target is replaced, not extended.
        statements.add(RmlRelationAssignStatement(target.name, variables, expression, false))
    }

    fun assign(variable: RmlBooleanVar, value: Boolean) {
        // The translator registers the variable with varManager and assigns it the constant 1 or
        // 0.
        statements.add(RmlVariableAssignStatement(variable, value))
    }

    fun call(block: RmlStatementBlock) {
        // The block is added as a single nested statement; the translator turns it into its own
        // StmtList.
        statements.add(block)
    }

    /**
     * Lets +block inside a builder lambda nest a block built elsewhere.
     */
    operator fun RmlStatementBlock.unaryPlus() = call(this)

    /**
     * Runs block until none of the relations changes any more.
     */
    fun incrementalize(relations: List<RmlRelation>, block: RmlStatementBlock) {
        // The init block is empty, so the loop starts from whatever the relations already hold;
        // only the relation names are stored.
        statements.add(RmlIncrementalizeStatement(relations.map { it.name }, RmlStatementBlock(emptyList()), block))
    }

    /**
     * Single-relation shorthand for the list form.
     */
    fun incrementalize(relation: RmlRelation, block: RmlStatementBlock) = incrementalize(listOf(relation), block)

    /**
     * Prints strings as they are and relations (RmlRelation) as their tuples.
     */
    fun print(vararg args: kotlin.Any) {
        // No end text is passed here; println below differs only by passing a newline.
        statements.add(RmlPrintStatement(printArguments(args)))
    }

    fun println(vararg args: kotlin.Any) {
        // The translator appends the end text after all the print arguments.
        statements.add(RmlPrintStatement(printArguments(args), "\n"))
    }

    /**
     * A relation is kept by name and printed from its tuples when the script runs; anything else
     * becomes its toString text now, when the statement is built, so an Int 3 prints as 3.
     */
    private fun printArguments(args: Array<out kotlin.Any>) = args.map {
        if (it is RmlRelation) RmlPrintStatement.PrintArgument.RelationArgument(it.name)
        else RmlPrintStatement.PrintArgument.StringArgument(it.toString())
    }

    /**
     * Returns a copy, so adding to this builder afterwards does not change a block already
     * returned.
     */
    fun buildStatementBlock(): RmlStatementBlock = RmlStatementBlock(statements.toList())
}
