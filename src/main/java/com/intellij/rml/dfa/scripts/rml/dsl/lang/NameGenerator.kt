package com.intellij.rml.dfa.scripts.rml.dsl.lang

/**
 * Hands out variable names that differ from each other and from every name inserted so far. The
 * generated ones start with '$', which no lambda parameter name has.
 */
class NameGenerator {
    private val names = mutableSetOf<String>()
    private var counter = 0

    fun generate(): String {
        var name: String
        do {
            name = "\$${counter++}"
        } while (name in names)
        names.add(name)
        return name
    }

    fun insert(name: String) {
        names.add(name)
    }
}
