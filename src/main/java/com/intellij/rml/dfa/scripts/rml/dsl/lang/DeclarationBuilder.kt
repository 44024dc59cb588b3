/*
 * Gathers relation declarations through unary plus on a relation or a list, in call order;
 * buildDeclarations returns a copy, so later additions do not change a list already handed out.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.lang

import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlRelationDeclaration

/**
 * Collects relation declarations in the order they are added.
 */
@RmlDslMarker
class DeclarationBuilder {
    private val declarations = mutableListOf<RmlRelationDeclaration>()

    operator fun RmlRelation.unaryPlus() {
        declarations.add(RmlRelationDeclaration(name, domainNames, modifications))
    }

    operator fun List<RmlRelationDeclaration>.unaryPlus() {
        declarations.addAll(this)
    }

    fun buildDeclarations(): List<RmlRelationDeclaration> = declarations.toList()
}
