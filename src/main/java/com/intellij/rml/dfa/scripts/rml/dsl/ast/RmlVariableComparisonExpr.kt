package com.intellij.rml.dfa.scripts.rml.dsl.ast

import com.intellij.rml.dfa.scripts.rml.dsl.lang.RelationArgument

/**
 * Compares left with right, by a fixed operator (eqOp) or by an operator held in a variable or
 * constant of the Property domain (relationalOp). negation inverts the result.
 */
class RmlVariableComparisonExpr private constructor(
    val left: RelationArgument,
    val right: RelationArgument,
    val eqOp: AttributeBinOp,
    val relationalOp: RelationArgument?,
    val negation: Boolean
) : RmlRelationExpression() {
    constructor(left: RelationArgument, right: RelationArgument, op: AttributeBinOp, negation: Boolean = false) :
        this(left, right, op, null, negation)

    constructor(left: RelationArgument, right: RelationArgument, op: RelationArgument, negation: Boolean = false) :
        this(left, right, AttributeBinOp.EQ, op, negation)

    override fun toString(): String =
        (if (negation) "!" else "") + "($left ${relationalOp ?: eqOp} $right)"
}
