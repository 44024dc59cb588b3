/*
 * Checks IR for consistency and reports problems through a single sink whose behaviour depends on
 * the configured check mode. checkEnvironment walks every project declaration with a recursive
 * visitor. It resolves identifiers, records, fields and declarations against the shared
 * IrEnvironment. checkNotInitialized reads finished analysis results instead, with located objects
 * pinned to a concrete location by getLocatedRelation. Every finding goes to invalidIrError, which
 * throws, logs or ignores it.
 */
package com.intellij.rml.dfa.impl.translator

import com.intellij.rml.dfa.api.rml.AnalysisOptions
import com.intellij.rml.dfa.analyzes.extensions.deadCondition
import com.intellij.rml.dfa.analyzes.notInitializedFieldUsage
import com.intellij.rml.dfa.analyzes.notInitializedVarUsage
import com.intellij.rml.dfa.impl.DfaAnalysisIrResultImpl
import com.intellij.rml.dfa.api.ir.DfaInvalidIrException
import com.intellij.rml.dfa.api.ir.IrEnvironment
import com.intellij.rml.dfa.api.ir.IrLocation
import com.intellij.rml.dfa.api.ir.IrProject
import com.intellij.rml.dfa.api.ir.ast.IrDeclaration
import com.intellij.rml.dfa.api.ir.ast.IrFieldDecl
import com.intellij.rml.dfa.api.ir.ast.IrFieldID
import com.intellij.rml.dfa.api.ir.ast.IrFunctionID
import com.intellij.rml.dfa.api.ir.ast.IrIdentifier
import com.intellij.rml.dfa.api.ir.ast.IrLoadStmt
import com.intellij.rml.dfa.api.ir.ast.IrLocationID
import com.intellij.rml.dfa.api.ir.ast.IrRecordDecl
import com.intellij.rml.dfa.api.ir.ast.IrRecordID
import com.intellij.rml.dfa.api.ir.ast.IrRecursiveVisitor
import com.intellij.rml.dfa.api.ir.ast.IrStoreStmt
import com.intellij.rml.dfa.RMLOptions
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation

internal fun checkEnvironment(project: IrProject, environment: IrEnvironment, options: RMLOptions) {
  // A Skip mode ends the check before any declaration is visited.
  val checkMode = options[AnalysisOptions.checkEnvironment].takeUnless { it == AnalysisOptions.CheckMode.Skip } ?: return

  project.declarations.forEach { decl ->
    decl.accept(object : IrRecursiveVisitor() {
      // Identifiers are resolved in the scope of the enclosing top-level declaration, not the
      // nested node being visited.
      override fun visitIdentifier(identifier: IrIdentifier) {
        // Field IDs are left to checkField, because a field only resolves relative to its record.
        if (identifier is IrFieldID) return
        if (environment.resolve(identifier, decl.name) == null) {
          invalidIrError("Undefined identifier $identifier", decl.location, checkMode)
        }
      }

      private fun checkField(record: IrRecordID?, field: IrFieldID, location: IrLocation) {
        // Without a declared receiver record neither the record nor the field is checked.
        if (record != null) {
          if (environment.resolve(record, null) !is IrRecordDecl) {
            invalidIrError("Unresolved record $record", location, checkMode)
          }

          if (environment.resolve(field, record) !is IrFieldDecl) {
            invalidIrError("Unresolved field $field in record $record", location, checkMode)
          }
        }
      }

      override fun visitLoadStmt(stmt: IrLoadStmt) {
        checkField(stmt.receiverDeclaredRecord, stmt.field, stmt.location)
        // The super call keeps traversal going into the statement's children after the field
        // check.
        super.visitLoadStmt(stmt)
      }

      override fun visitStoreStmt(stmt: IrStoreStmt) {
        checkField(stmt.receiverDeclaredRecord, stmt.field, stmt.location)
        super.visitStoreStmt(stmt)
      }

      override fun visitDeclaration(declaration: IrDeclaration) {
        // When a name resolves to some other declaration in this scope, this one is reported as a
        // duplicate, and field declarations are exempt.
        if (declaration !is IrFieldDecl && environment.resolve(declaration.name, decl.name) != declaration) {
          invalidIrError("Duplicate declaration ${declaration.name}", declaration.location, checkMode)
        }
      }
    })
  }
}

/**
 * Each of the three checks is gated by its own mode, so one can throw while another only logs or
 * is skipped.
 */
internal fun checkNotInitialized(result: DfaAnalysisIrResultImpl, options: RMLOptions) {
  val checkNotInitializedFields = options[AnalysisOptions.checkNotInitializedFields]
  val checkNotInitializedVars = options[AnalysisOptions.checkNotInitializedVars]
  val checkDeadConditions = options[AnalysisOptions.checkDeadConditions]
  if (checkNotInitializedFields != AnalysisOptions.CheckMode.Skip) {
    // The cast relies on getLocatedRelation having put an IrLocationID in column 1 of every row.
    result.getLocatedRelation(notInitializedFieldUsage).forEach { (_, loc, field, function) ->
      invalidIrError("Field \"$field\" is not initialized at \"$function\"", (loc as IrLocationID).location, checkNotInitializedFields)
    }
  }
  if (checkNotInitializedVars != AnalysisOptions.CheckMode.Skip) {
    result.getLocatedRelation(notInitializedVarUsage).forEach { (_, loc, variable) ->
      invalidIrError("Variable \"$variable\" is not initialized", (loc as IrLocationID).location, checkNotInitializedVars)
    }
  }
  if (checkDeadConditions != AnalysisOptions.CheckMode.Skip) {
    result.getLocatedRelation(deadCondition).forEach { (_, loc) ->
      invalidIrError("Condition is dead", (loc as IrLocationID).location, checkDeadConditions)
    }
  }
}

/**
 * The rows of relation, where a located object (the second column) that the IR gives no location
 * stands at the declaration of the function whose tuple it is.
 */
private fun DfaAnalysisIrResultImpl.getLocatedRelation(relation: RmlRelation): List<List<Any>> =
  tuples.filter { it.relation == relation.name }.zip(getRelation(relation)) { tuple, row ->
    val obj = row[1]
    // Rows whose object is not an Attribute are kept unchanged. Attribute objects are wrapped with
    // the location of the function that produced the tuple, and that function name must not be
    // null.
    if (obj !is Attribute) row
    else row.toMutableList().apply { set(1, IrLocationID(obj, environment.resolve(IrFunctionID(tuple.function!!), null)!!.location)) }
  }

/**
 * Throw logs the message and then raises DfaInvalidIrException, Log only logs it, and any other
 * mode, such as Skip, drops it.
 */
internal fun invalidIrError(message: String, location: IrLocation, checkMode: AnalysisOptions.CheckMode) {
  when (checkMode) {
    AnalysisOptions.CheckMode.Throw -> {
      CfgConsistencyCheckStage.LOG.error("$message at $location")
      throw DfaInvalidIrException(message, location)
    }
    AnalysisOptions.CheckMode.Log -> CfgConsistencyCheckStage.LOG.error("$message at $location")
    else -> {}
  }
}
