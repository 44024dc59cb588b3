/*
 * A property delegate whose every read runs the builder lambda on a fresh DeclarationBuilder and
 * returns the declarations built, so the list is rebuilt on each access.
 */
package com.intellij.rml.dfa.scripts.rml.dsl

import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlRelationDeclaration
import com.intellij.rml.dfa.scripts.rml.dsl.lang.DeclarationBuilder
import kotlin.reflect.KProperty

class Declarations(private val builder: DeclarationBuilder.() -> Unit) {
  operator fun getValue(thisRef: Any?, property: KProperty<*>): List<RmlRelationDeclaration> =
    DeclarationBuilder().apply(builder).buildDeclarations()
}
