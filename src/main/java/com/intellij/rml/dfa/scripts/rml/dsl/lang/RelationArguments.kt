package com.intellij.rml.dfa.scripts.rml.dsl.lang

import com.intellij.rml.dfa.relations.IRelation

/**
 * A variable bound by a rule's parameters or by a quantifier.
 */
class AttributeVar(val name: String) : RelationArgument() {
    override fun value(): String = name
}

/**
 * A constant attribute, given by its text.
 */
class ConstValue(val value: String) : RelationArgument() {
    override fun value(): String = value
}

/**
 * Stands for every attribute of the column's domain that the regular expression matches.
 */
class RegexpValue(val regexp: String) : RelationArgument() {
    override fun value(): String = regexp
}

/**
 * A number computed from the named relation when the expression is evaluated.
 */
class CustomFunction(val relationName: String, val function: (IRelation) -> Int) : RelationArgument() {
    override fun value(): String = "f($relationName)"
}

/**
 * The number of times the expression has been evaluated during the current script run.
 */
class CurRMLIteration : RelationArgument() {
    override fun value(): String = "curIteration"
}
