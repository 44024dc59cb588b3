package com.intellij.rml.dfa.scripts.rml.dsl.lang

import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlBooleanVar
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlOption

/**
 * Collects a routine's options; each becomes a control variable whose value comes from RMLOptions
 * under the same name, or else its default.
 */
class OptionBuilder {
    private val optionList = mutableListOf<RmlOption>()

    val options: List<RmlOption> get() = optionList

    fun add(name: String, defaultValue: Boolean): RmlBooleanVar {
        optionList.add(RmlOption(name, defaultValue.toInt(), RmlOption.Type.BOOLEAN))
        return RmlBooleanVar(name)
    }
}
