/*
 * Quantified relation expression that binds one or more named variables, each to a domain type,
 * under EXIST or FORALL.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.ast

class RmlQuantifyExpr(
    val quantifierType: QuantifierType,
    val quantifiers: List<Quantifier>,
    val expression: RmlRelationExpression
) : RmlRelationExpression() {
    class Quantifier(val name: String, val domainTypeName: String)

    enum class QuantifierType {
        EXIST, FORALL
    }

    override fun toString(): String {
        // Variables x over D and y over E print as "x: {D}, y: {E}", giving "EXIST x: {D}, y: {E}.
        // { expr }".
        val quantifiersStr = quantifiers.joinToString(transform = {
            "${it.name}: {${it.domainTypeName}}"
        })

        return "$quantifierType $quantifiersStr. { $expression }"
    }
}
