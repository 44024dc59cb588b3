package com.intellij.rml.dfa.scripts.rml.dsl.lang

/**
 * What the values of a domain type stand for: a marker class (Statement, Variable, …) or a Kotlin
 * type (Int for Integer). Written kotlin.Any, since Any in this package is the TRUE predicate.
 */
typealias DomainElementType = kotlin.Any
