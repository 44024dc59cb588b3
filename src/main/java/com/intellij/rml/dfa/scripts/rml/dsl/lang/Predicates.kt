package com.intellij.rml.dfa.scripts.rml.dsl.lang

/**
 * None(x, …) is the empty relation over its arguments' domains.
 */
object None

/**
 * Any(x, …) is the full relation over its arguments' domains.
 */
object Any
