package com.intellij.rml.dfa.impl.translator

import com.intellij.rml.dfa.api.ir.IrEnvironment
import com.intellij.rml.dfa.api.ir.IrLocation
import com.intellij.rml.dfa.api.ir.ast.IrCondition
import com.intellij.rml.dfa.api.ir.ast.IrDeclaration
import com.intellij.rml.dfa.api.ir.ast.IrIdentifier
import com.intellij.rml.dfa.api.ir.ast.IrLoadStmt
import com.intellij.rml.dfa.api.ir.ast.IrLocationID
import com.intellij.rml.dfa.api.ir.ast.IrRecursiveVisitor
import com.intellij.rml.dfa.api.ir.ast.IrTopLevelDecl
import com.intellij.rml.dfa.api.ir.ast.ObjectID
import com.intellij.rml.dfa.api.ir.ast.VarID
import com.intellij.rml.dfa.api.translator.IrEnvironmentBuilder
import com.intellij.rml.dfa.atttributes.Attribute

/**
 * Declares the top-level declaration at program level and the declarations nested in it in its
 * scope. The variables and objects of a function are declared by its facts: every attribute of the
 * declaration's tuples names a variable or an object of it. Located objects, and objects whose
 * attributes carry a location, also give their locations.
 */
internal class DefaultEnvironmentBuilder(private val tuples: IrToRmlTranslator.GlobalAndLocalTuples) : IrEnvironmentBuilder {
  override fun buildEnvironment(decl: IrTopLevelDecl): IrEnvironment = IrEnvironment().apply {
    decl.accept(object : IrRecursiveVisitor() {
      override fun visitDeclaration(declaration: IrDeclaration) {
        declare(declaration, if (declaration === decl) null else decl.name)
      }

      override fun visitIdentifier(identifier: IrIdentifier) {
        if (identifier is IrLocationID) {
          locations[identifier.attr] = identifier.location
          declare(decl, decl.name, identifier)
        }
      }

      /**
       * An object whose attribute carries its location is a located object too.
       */
      override fun visitObjectID(objectID: ObjectID) {
        objectID.id.location?.run { locations[objectID.id] = IrLocation(filePath, offset1, offset2, line, col) }
      }

      override fun visitCondition(condition: IrCondition) {
        condition.obj.accept(this)
        super.visitCondition(condition)
      }

      /**
       * A load is a located object too, named by its location (IrToRmlTranslator).
       */
      override fun visitLoadStmt(stmt: IrLoadStmt) {
        locations[Attribute(stmt.location.toString())] = stmt.location
        super.visitLoadStmt(stmt)
      }
    })
    for (attr in (tuples.globalTuples + tuples.localTuples).flatMap { it.attributes }.toSet()) {
      declare(decl, decl.name, VarID(attr))
      declare(decl, decl.name, ObjectID(attr))
    }
  }
}
