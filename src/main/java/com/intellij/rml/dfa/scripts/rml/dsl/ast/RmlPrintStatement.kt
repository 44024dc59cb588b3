/*
 * AST node for a print statement with an ordered list of arguments and an optional end string that
 * defaults to null. The arguments form a sealed hierarchy, so a when over them can be exhaustive
 * across string literals, relation names and relation-plus-function pairs.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.ast

import com.intellij.rml.dfa.relations.IRelation

class RmlPrintStatement(
    val args: List<PrintArgument>,
    val end: String? = null
) : RmlStatement() {

    sealed class PrintArgument {
        class StringArgument(val value: String) : PrintArgument() {
            override fun toString(): String {
                // Literal text is wrapped in double quotes, so it stays apart from relation names
                // when printed.
                return "\"$value\""
            }
        }

        class RelationArgument(val name: String) : PrintArgument() {
            override fun toString(): String {
                return name
            }
        }

        /**
         * The function gets the relation name and an IRelation and returns the text to print;
         * toString cannot show it, so it prints customFun(name).
         */
        class RelationCustomFunArgument(
            val relName: String,
            val function: (String, IRelation) -> String
        ) : PrintArgument() {
            override fun toString(): String {
                return "customFun($relName)"
            }
        }
    }
}
