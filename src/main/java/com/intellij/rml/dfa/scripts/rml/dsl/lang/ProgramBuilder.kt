/*
 * Collects the parts of a program through a builder DSL and assembles them into an RmlProgram. The
 * top-level rml function creates a ProgramBuilder, runs the caller's lambda on it and then calls
 * build. Inside that lambda, option registers boolean options with the shared OptionBuilder. Each
 * of input, output, summary and temp runs a fresh DeclarationBuilder and appends its declarations
 * to that category's own list. The program call builds the statement block that build passes on.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.lang

import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlBooleanVar
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlProgram
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlRelationDeclaration
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlStatementBlock

@RmlDslMarker
class ProgramBuilder {
    private val optionBuilder = OptionBuilder()
    private val inputDeclarations = mutableListOf<RmlRelationDeclaration>()
    private val outputDeclarations = mutableListOf<RmlRelationDeclaration>()
    private val summaryDeclarations = mutableListOf<RmlRelationDeclaration>()
    private val tempDeclarations = mutableListOf<RmlRelationDeclaration>()
    /**
     * Stays null until program runs, and a second program call replaces the earlier block rather
     * than merging with it.
     */
    private var statementBlock: RmlStatementBlock? = null

    fun option(name: String, defaultValue: Boolean): RmlBooleanVar {
        return optionBuilder.add(name, defaultValue)
    }

    fun input(builder: (DeclarationBuilder.() -> Unit)) {
        addDeclarations(inputDeclarations, builder)
    }

    fun output(builder: (DeclarationBuilder.() -> Unit)) {
        addDeclarations(outputDeclarations, builder)
    }

    fun summary(builder: (DeclarationBuilder.() -> Unit)) {
        addDeclarations(summaryDeclarations, builder)
    }

    fun temp(builder: (DeclarationBuilder.() -> Unit)) {
        addDeclarations(tempDeclarations, builder)
    }

    /**
     * Each call appends, so two input blocks yield the declarations of both, in call order.
     */
    private fun addDeclarations(declarations: MutableList<RmlRelationDeclaration>, builder: (DeclarationBuilder.() -> Unit)) {
        val declarationBuilder = DeclarationBuilder()
        declarationBuilder.builder()
        declarations.addAll(declarationBuilder.buildDeclarations())
    }

    fun program(build: StatementBlockBuilder.() -> Unit) {
        val builder = StatementBlockBuilder()
        builder.build()
        statementBlock = builder.buildStatementBlock()
    }

    fun build(): RmlProgram {
        // Without a program call, the result gets an empty statement block instead of null.
        val statementBlock = statementBlock ?: RmlStatementBlock(emptyList())
        return RmlProgram(
            optionBuilder.options,
            inputDeclarations,
            outputDeclarations,
            summaryDeclarations,
            tempDeclarations,
            emptyMap(),
            statementBlock
        )
    }
}

fun rml(builder: ProgramBuilder.() -> Unit): RmlProgram {
    val programBuilder = ProgramBuilder()
    programBuilder.builder()
    return programBuilder.build()
}
