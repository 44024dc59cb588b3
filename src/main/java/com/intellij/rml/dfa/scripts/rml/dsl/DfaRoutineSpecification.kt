/*
 * A base for a routine specification: subclasses declare input, output, temp and optional summary
 * relations, and option() collects boolean options into optionBuilder.
 */
package com.intellij.rml.dfa.scripts.rml.dsl

import com.intellij.openapi.util.Key
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlBooleanVar
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlRelationDeclaration
import com.intellij.rml.dfa.scripts.rml.dsl.lang.OptionBuilder

@Suppress("UnstableApiUsage")
abstract class DfaRoutineSpecification(
  val subroutines: List<DfaRoutineSpecification> = emptyList()
) {

  abstract val input: List<RmlRelationDeclaration>
  abstract val output: List<RmlRelationDeclaration>
  abstract val temp: List<RmlRelationDeclaration>
  open val summary: List<RmlRelationDeclaration> = emptyList()

  val optionBuilder = OptionBuilder()

  /**
   * This is the runtime subclass's simple name, which buildRmlProgram uses to group the subroutine
   * relations.
   */
  val name: String = this.javaClass.simpleName

  fun option(key: Key<*>, defaultValue: Boolean): RmlBooleanVar {
    return optionBuilder.add(key.toString(), defaultValue)
  }
}
