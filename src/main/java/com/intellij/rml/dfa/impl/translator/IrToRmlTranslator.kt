/*
 * Turns project declarations into global and local RML tuples and supplies the facts that every
 * function shares. A function goes through an IrCFGToRMLTranslator whose statements reach
 * ProjectInstructionTranslator, and its parameter facts are appended afterwards; a record gives
 * subtype and field facts. Each group of facts is gathered in a fresh IrTranslationContext and
 * read back from its tuples. The record table is built lazily from the project on first use and
 * then shared by all record translations.
 */
package com.intellij.rml.dfa.impl.translator

import com.intellij.rml.dfa.DfaAnalysisKind
import com.intellij.rml.dfa.RMLOptions
import com.intellij.rml.dfa.analyzes.input.InputRelationsPredefined
import com.intellij.rml.dfa.api.ir.IrProject
import com.intellij.rml.dfa.api.ir.ast.IrConstExpr
import com.intellij.rml.dfa.api.ir.ast.IrFunctionDecl
import com.intellij.rml.dfa.api.ir.ast.IrLoadStmt
import com.intellij.rml.dfa.api.ir.ast.IrLocationID
import com.intellij.rml.dfa.api.ir.ast.IrNewRecordStmt
import com.intellij.rml.dfa.api.ir.ast.IrRecordDecl
import com.intellij.rml.dfa.api.ir.ast.IrStaticCallStmt
import com.intellij.rml.dfa.api.ir.ast.IrStoreStmt
import com.intellij.rml.dfa.api.ir.ast.IrTopLevelDecl
import com.intellij.rml.dfa.api.ir.ast.IrVarRefExpr
import com.intellij.rml.dfa.api.ir.ast.IrVirtualCallStmt
import com.intellij.rml.dfa.api.ir.ast.VarID
import com.intellij.rml.dfa.api.ir.ast.IrFunctionID
import com.intellij.rml.dfa.api.rml.DFAConstants
import com.intellij.rml.dfa.api.rml.input.InputRelations
import com.intellij.rml.dfa.api.rml.input.InputRelationsGlobal
import com.intellij.rml.dfa.api.rml.input.InputRelationsInitial
import com.intellij.rml.dfa.api.translator.IrCFGToRMLTranslator
import com.intellij.rml.dfa.api.translator.IrInstructionTranslator
import com.intellij.rml.dfa.api.translator.IrTranslationContext
import com.intellij.rml.dfa.api.translator.stmtAttr
import com.intellij.rml.dfa.api.translator.valueAttr
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.DFATuple

/**
 * Turns the declarations of a project into RML input tuples. A function's body goes through its
 * own IrCFGToRMLTranslator, whose instruction translator also turns loads, stores, calls and
 * record creations into facts; virtual calls get one fact per target the project resolves.
 */
internal class IrToRmlTranslator(private val project: IrProject, options: RMLOptions) {
  /**
   * Global tuples hold facts about the program, local tuples facts about one function.
   */
  class GlobalAndLocalTuples(val globalTuples: List<DFATuple>, val localTuples: List<DFATuple>)

  /**
   * Records give only global facts, since they describe the type hierarchy and fields; any other
   * kind of declaration gives no tuples at all.
   */
  fun translate(decl: IrTopLevelDecl): GlobalAndLocalTuples = when (decl) {
    is IrFunctionDecl -> translateFunction(decl)
    is IrRecordDecl -> GlobalAndLocalTuples(translateRecord(decl), emptyList())
    else -> GlobalAndLocalTuples(emptyList(), emptyList())
  }

  /**
   * The constants and comparison kinds every function's facts refer to; an interprocedural
   * analysis also learns which functions do nothing.
   */
  fun getPredefinedTuples(kind: DfaAnalysisKind): List<DFATuple> = IrTranslationContext().apply {
    IrCFGToRMLTranslator.addPredefinedRelations(this)
    // The values that the must-points-to analysis and its fields extension name: the unknown
    // value, the 0 of type tests, the value of a field never assigned, the unknown field and the
    // placeholders of a function's inputs.
    addTuple(InputRelationsPredefined.predefinedConstant, Attribute(DFAConstants.unknownConst))
    addTuple(InputRelationsInitial.integerConstant, Attribute("0"))
    addTuple(InputRelationsPredefined.notInitializedConstant, Attribute(DFAConstants.notInitialized))
    addTuple(InputRelationsPredefined.unknownField, Attribute(DFAConstants.unknownField))
    // One tuple per placeholder index, pairing the index text with that placeholder's name; with a
    // limit of 3 this would add the indices 0, 1 and 2.
    for (n in 0 until DFAConstants.maxPlaceholders) {
      addTuple(InputRelationsPredefined.placeholderValue, Attribute("$n"), Attribute(DFAConstants.placeholder(n)))
    }
    if (kind == DfaAnalysisKind.Interprocedural) {
      // Only interprocedural runs get these facts; a function counts as doing nothing when its CFG
      // is empty, and it is listed by its name attribute.
      project.declarations.filterIsInstance<IrFunctionDecl>().filter { it.cfg.isEmpty() }.forEach {
        addTuple(InputRelationsPredefined.emptyMethod, it.name.attr)
      }
    }
  }.tuples

  private fun translateFunction(decl: IrFunctionDecl): GlobalAndLocalTuples {
    val function = decl.name.attr
    // The anonymous subclass swaps in only the instruction translator, so the base CFG walk is
    // kept and each statement reaches ProjectInstructionTranslator.
    val cfgTranslator = object : IrCFGToRMLTranslator() {
      override fun getInstructionTranslator(ctx: IrTranslationContext): IrInstructionTranslator = ProjectInstructionTranslator(ctx)
    }
    // Local tuples are the CFG facts followed by the parameter facts; parameters are numbered by
    // position, so f(a, b) gives (f, 0, a) and (f, 1, b), with the index as a text attribute.
    val localTuples = cfgTranslator.translate(function, decl.cfg) + IrTranslationContext().apply {
      decl.parameters.forEachIndexed { i, parameter -> addTuple(InputRelations.parameter, function, Attribute("$i"), parameter.id) }
      decl.parameterTypes.forEach { (parameter, record) -> addTuple(InputRelations.parameterType, function, parameter.id, record.attr) }
    }.tuples
    val globalTuples = IrTranslationContext().apply {
      // The global list stays empty unless the function is a static initializer.
      if (decl.isStaticInitializerFunction) addTuple(InputRelationsGlobal.staticInitializerFunction, function)
    }.tuples
    return GlobalAndLocalTuples(globalTuples, localTuples)
  }

  /**
   * A super record that the project does not declare finds no entry here and ends its branch of
   * the walk below.
   */
  private val records by lazy { project.declarations.filterIsInstance<IrRecordDecl>().associateBy { it.name } }

  private fun translateRecord(decl: IrRecordDecl): List<DFATuple> = IrTranslationContext().apply {
    // Walks the supertypes level by level, each level being the super records of the previous one,
    // and stops at the first empty level. The set keeps the record itself and drops repeats: for D
    // extending B and C, both extending A, the levels [D], [B, C], [A, A] give tuples for D, B, C
    // and A.
    generateSequence(listOf(decl.name)) { level -> level.flatMap { records[it]?.superRecords.orEmpty() }.ifEmpty { null } }.flatten().toSet()
      .forEach { addTuple(InputRelationsGlobal.subtypeTC, decl.name.attr, it.attr) }
    for (field in decl.fields) {
      addTuple(InputRelationsGlobal.field, field.name.attr, decl.name.attr)
      // A field without a declared type gets only its field fact.
      field.type?.let { addTuple(InputRelationsGlobal.fieldType, decl.name.attr, field.name.attr, it.attr) }
    }
  }.tuples

  private inner class ProjectInstructionTranslator(ctx: IrTranslationContext) : IrInstructionTranslator(ctx) {
    private val curStmt: Attribute
      get() = ctx.curStmt.stmtAttr()

    override fun visitLoadStmt(stmt: IrLoadStmt) {
      // The loaded object is named by the location's string form, which is the same attribute the
      // environment builder registers for loads.
      ctx.addTuple(InputRelations.load, curStmt, stmt.v.id, stmt.receiver.id, stmt.field.attr, Attribute(stmt.location.toString()))
    }

    /**
     * Like an assignment: a constant, a variable, or any other value of the field.
     */
    override fun visitStoreStmt(stmt: IrStoreStmt) {
      val e = stmt.e
      when (e) {
        is IrConstExpr -> ctx.addTuple(InputRelations.storeConst, curStmt, stmt.receiver.id, stmt.field.attr, e.valueAttr())
        is IrVarRefExpr -> ctx.addTuple(InputRelations.storeVar, curStmt, stmt.receiver.id, stmt.field.attr, e.v.id)
        else -> ctx.addStatement(InputRelations.storeExpr, stmt.receiver.id, stmt.field.attr)
      }
    }

    override fun visitStaticCallStmt(stmt: IrStaticCallStmt) = addCall(listOf(stmt.callee), stmt.arguments, stmt.location)

    /**
     * One callExpression fact is added per resolved target; with no targets, only the argument
     * facts are added.
     */
    override fun visitVirtualCallStmt(stmt: IrVirtualCallStmt) =
      addCall(project.getTargetsOfVirtualCall(stmt), stmt.arguments, stmt.location)

    private fun addCall(targets: List<IrFunctionID>, arguments: List<VarID>, site: IrLocationID) {
      targets.forEach { ctx.addStatement(InputRelations.callExpression, it.attr, site.attr) }
      // Arguments are added once per call, not once per target, and are numbered by position: g(x,
      // y) gives (0, x) and (1, y).
      arguments.forEachIndexed { i, argument -> ctx.addStatement(InputRelations.callArgument, Attribute("$i"), argument.id) }
    }

    override fun visitNewRecordStmt(stmt: IrNewRecordStmt) {
      // The allocation site's location attribute names the new object, and the result variable is
      // then assigned that attribute as a constant.
      ctx.addStatement(InputRelations.newRecordInstanceCreation, stmt.location.attr, stmt.record.attr)
      ctx.addStatement(InputRelations.assignmentFromConstant, stmt.v.id, stmt.location.attr)
    }
  }
}
