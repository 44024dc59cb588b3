package com.intellij.rml.dfa.scripts.rml.dsl.lang

import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlProgram

/**
 * Entry point: runs the lambda on a new ProgramBuilder, then builds once.
 */
fun rml(builder: ProgramBuilder.() -> Unit): RmlProgram {
    val builder1 = ProgramBuilder()
    builder1.builder()
    return builder1.build()
}
