/*
 * Marker that stops lambdas in nested marked builders from implicitly calling members of outer
 * marked receivers.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.lang

@DslMarker
@Retention(AnnotationRetention.RUNTIME)
annotation class RmlDslMarker
