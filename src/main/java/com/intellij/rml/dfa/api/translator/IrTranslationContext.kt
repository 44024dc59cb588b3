/*
 * Collects the tuples that make up a DFA input while IR is translated. Statements are numbered by
 * the counter curStmt, and every addTuple overload turns a relation's name and its attributes into
 * a DFATuple appended to tuples. addStatement puts the current statement number in front of the
 * given attributes, and nextNode moves on to a new statement and links it to the previous one.
 * blockStartStmt and blockExitStmt map CFG blocks to statement numbers.
 */
package com.intellij.rml.dfa.api.translator

import com.intellij.rml.dfa.api.ir.cfg.IrCFGBlock
import com.intellij.rml.dfa.api.rml.input.InputRelations
import com.intellij.rml.dfa.api.rml.input.S
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation3
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation4
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation5

class IrTranslationContext {
  /**
   * Number of the statement that addStatement attaches facts to; in this class only nextNode
   * changes it, and it starts at 0.
   */
  var curStmt = 0
  val blockStartStmt = mutableMapOf<IrCFGBlock, Int>()
  val blockExitStmt = mutableMapOf<IrCFGBlock, Int>()

  val tuples = mutableListOf<DFATuple>()

  fun addTuple(relation: RmlRelation1<*>, attr1: Attribute) {
    tuples.add(DFATuple(relation.name, listOf(attr1)))
  }

  fun addTuple(relation: RmlRelation2<*, *>, attr1: Attribute, attr2: Attribute) {
    tuples.add(DFATuple(relation.name, listOf(attr1, attr2)))
  }

  fun addTuple(relation: RmlRelation3<*, *, *>, attr1: Attribute, attr2: Attribute, attr3: Attribute) {
    tuples.add(DFATuple(relation.name, listOf(attr1, attr2, attr3)))
  }

  fun addTuple(
    relation: RmlRelation4<*, *, *, *>,
    attr1: Attribute,
    attr2: Attribute,
    attr3: Attribute,
    attr4: Attribute,
  ) {
    tuples.add(DFATuple(relation.name, listOf(attr1, attr2, attr3, attr4)))
  }

  fun addTuple(
    relation: RmlRelation5<*, *, *, *, *>,
    attr1: Attribute,
    attr2: Attribute,
    attr3: Attribute,
    attr4: Attribute,
    attr5: Attribute,
  ) {
    tuples.add(DFATuple(relation.name, listOf(attr1, attr2, attr3, attr4, attr5)))
  }

  fun addStatement(relation: RmlRelation2<S, *>, attr1: Attribute) {
    // The relation's first column has type S, so the current statement goes first.
    addTuple(relation, curStmt.stmtAttr(), attr1)
  }

  fun addStatement(relation: RmlRelation3<S, *, *>, attr1: Attribute, attr2: Attribute) {
    addTuple(relation, curStmt.stmtAttr(), attr1, attr2)
  }

  fun nextNode(): Attribute {
    val from = curStmt
    // Pre-increment: with curStmt at 3 this records unconditionalJump(3, 4) and leaves curStmt at
    // 4, so later addStatement calls describe the new statement.
    val to = ++curStmt

    addTuple(InputRelations.unconditionalJump, from.stmtAttr(), to.stmtAttr())

    return to.stmtAttr()
  }
}
