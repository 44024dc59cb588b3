/*
 * Root AST node of a script: options, relation declarations grouped as input, output, summary and
 * temp, a map of relation subgroups, and the top-level statement block. toString builds a dump
 * with one section per group and each item on its own tab-indented line.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.ast

class RmlProgram(
    val options: List<RmlOption>,
    val inputDeclarations: List<RmlRelationDeclaration>,
    val outputDeclarations: List<RmlRelationDeclaration>,
    val summaryDeclarations: List<RmlRelationDeclaration>,
    val tempDeclarations: List<RmlRelationDeclaration>,
    val relationSubgroups: Map<String, String>,
    val statementBlock: RmlStatementBlock
) {
    /**
     * tempDeclarations and relationSubgroups do not appear in the dump; an empty list still prints
     * its header and a tab, e.g. "options:\n\t".
     */
    override fun toString(): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append("options:\n\t" + options.joinToString("\n\t"))
        stringBuilder.append('\n')
        stringBuilder.append("input:\n\t" + inputDeclarations.joinToString("\n\t"))
        stringBuilder.append('\n')
        stringBuilder.append("output:\n\t" + outputDeclarations.joinToString("\n\t"))
        stringBuilder.append('\n')
        stringBuilder.append("summary:\n\t" + summaryDeclarations.joinToString("\n\t"))
        stringBuilder.append('\n')
        // Only top-level statements are joined here; nested blocks print through their own
        // toString.
        stringBuilder.append("program:\n\t" + statementBlock.statements.joinToString("\n\t"))
        return stringBuilder.toString()
    }
}
