package com.intellij.rml.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.incomingPT
import com.intellij.rml.dfa.analyzes.reached
import com.intellij.rml.dfa.analyzes.subtypeTC
import com.intellij.rml.dfa.analyzes.varMayPointsTo
import com.intellij.rml.dfa.analyzes.input.InputRelationsPredefined
import com.intellij.rml.dfa.api.rml.DFAConstants
import com.intellij.rml.dfa.api.rml.input.B
import com.intellij.rml.dfa.api.rml.input.C
import com.intellij.rml.dfa.api.rml.input.F
import com.intellij.rml.dfa.api.rml.input.InputRelations
import com.intellij.rml.dfa.api.rml.input.InputRelationsGlobal
import com.intellij.rml.dfa.api.rml.input.K
import com.intellij.rml.dfa.api.rml.input.M
import com.intellij.rml.dfa.api.rml.input.N
import com.intellij.rml.dfa.api.rml.input.R
import com.intellij.rml.dfa.api.rml.input.S
import com.intellij.rml.dfa.api.rml.input.V
import com.intellij.rml.dfa.api.rml.unknownConst
import com.intellij.rml.dfa.scripts.rml.dsl.Declarations
import com.intellij.rml.dfa.scripts.rml.dsl.Program
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.scripts.rml.dsl.lang.ExpressionBuilder
import com.intellij.rml.dfa.scripts.rml.dsl.lang.Any
import com.intellij.rml.dfa.scripts.rml.dsl.lang.None

// Rules of FieldsMustExtension, named by the hook that runs them. Field values are kept per
// function, not per statement: fieldMayPointsTo(c, f, c2) says that the field f of the record c may
// hold c2 somewhere in the function.

/**
 * Per function; the callers read their callees' tuples.
 */
val summaryDeclarations by Declarations {
  +modifiedHeapPT
  +inputHeapPT
}

/**
 * Shared by all functions.
 */
val globalSummaryDeclarations by Declarations {
  +fieldPossibleValues
}

val forSecondPassDeclarations by Declarations {
  +store
  +copyFields
  +magicField
  +curRecordInstances
  +curPlaceholders
  +aliasingConsts
  +recordHasField
  +placeholderType
  +tempInvalidatedRecords
}

/**
 * What the function's own statements tell before any value flows: its records and their fields,
 * its stores, its placeholders (one per parameter) and the values it stores as constants.
 */
val initDeclarations by Program {
  store assign { s, v, f -> InputRelations.storeConst(s, v, f, some) + InputRelations.storeVar(s, v, f, some) + InputRelations.storeExpr(s, v, f) }
  magicField assign { f -> InputRelationsPredefined.mapKeysField(f) + InputRelationsPredefined.unknownField(f) }
  curRecordInstances assign { c, r -> InputRelations.newRecordInstanceCreation(some, c, r) }
  curPlaceholders assign { c ->
    exist<M, N, V> { m, n, v -> InputRelations.startStmt(m, some) * InputRelations.parameter(m, n, v) * InputRelationsPredefined.placeholderValue(n, c) }
  }
  aliasingConsts assign { _, c1, c2 -> c1 eq c2 }
  tempInvalidatedRecords assign { r -> InputRelationsGlobal.unknownInstance(r, some) }
  fieldPossibleValues unite { f, c ->
    InputRelations.storeConst(some, some, f, c) + InputRelations.storeExpr(some, some, f) * (c eq unknownConst)
  }
  // A placeholder of a parameter whose type is not known may have any field.
  recordHasField assign { c, f, b ->
    exist<R, R> { r1, r2 ->
      (curRecordInstances(c, r1) + InputRelationsGlobal.unknownInstance(r1, c) + parameterPlaceholderType(c, r1)) *
        subtypeTC(r1, r2) * InputRelationsGlobal.field(f, r2)
    } * (b eq constTrue()) +
      curPlaceholders(c) * !parameterPlaceholderType(c, some) * InputRelationsGlobal.field(f, some) * (b eq constFalse())
  }
  fieldAccess assign { s, v, f -> InputRelations.load(s, some, v, f, some) }
}

/**
 * The placeholder of a parameter holds records of type r.
 */
private fun ExpressionBuilder.parameterPlaceholderType(c: C, r: R?): RmlRelationExpression =
  exist<M, N, V> { m, n, v ->
    InputRelations.startStmt(m, some) * InputRelations.parameter(m, n, v) * InputRelations.parameterType(m, v, r) *
      InputRelationsPredefined.placeholderValue(n, c)
  }

/**
 * A loaded variable may hold every value of the field of every record its receiver points to.
 */
val updatePointsToRule1: ExpressionBuilder.(V, C) -> RmlRelationExpression = { v, c ->
  exist<S, K, V, F> { s, k, r, f ->
    InputRelations.load(s, v, r, f, some) * exist<C> { c1 -> incomingPT(s, k, r, c1) * fieldMayPointsTo(c1, f, c) }
  }
}

/**
 * Stores: of a variable or an expression (StoredFieldValues), or of a constant.
 */
val updatePointsToRule2: ExpressionBuilder.(C, F, C) -> RmlRelationExpression = { c1, f, c2 ->
  exist<S, K> { s, k ->
    exist(StoredFieldValues(this, s, k, c1, f, c2)) +
      exist<V, C> { v, c -> InputRelations.storeConst(s, v, f, c2) * incomingPT(s, k, v, c) * aliasingConsts(k, c, c1) }
  }
}

/**
 * The fields of the records created at reached statements.
 */
val updatePointsToRule3: ExpressionBuilder.(C, F, C) -> RmlRelationExpression = { c1, f, c2 ->
  exist<S, K> { s, k -> reached(s, k) * exist(NewRecordFieldValues(this, s, c1, f, c2)) }
}

/**
 * What the callees leave in the fields of the caller's records.
 */
val updatePointsToRule4: ExpressionBuilder.(C, F, C) -> RmlRelationExpression = { c1, f, c2 ->
  exist<S, K> { s, k -> CallModifiedFieldValues(this, s, k, c1, f, c2) }
}

/**
 * Once unknown values are handled, a field handed to code the analysis does not control may hold
 * an unknown value.
 */
fun updatePointsToRule5(ext: FieldsMustExtension): ExpressionBuilder.(C, F, C) -> RmlRelationExpression = { c, f, u ->
  If(ext.handleUnknowns) {
    exist<S, K, V> { s, k, v -> InputRelations.uncontrolledFieldStmt(s, v, f) * incomingPT(s, k, v, c) } * (u eq unknownConst)
  } Else { None(c, f, u) }
}

/**
 * The new reads at placeholders that are not recursive get placeholders of their own.
 */
fun updatePointsToRule10(ext: FieldsMustExtension): ExpressionBuilder.(S, C, F) -> RmlRelationExpression = { s, c, f ->
  disableSemiNaive { ext.NewInputHeapAccess(s, c, f) * !ext.RecursivePlaceholders(c) }
}

/**
 * Each field read at a placeholder gets the next free placeholder, numbered after those the
 * function already uses; past the last placeholder there are none.
 */
fun updatePointsToRule11(ext: FieldsMustExtension): ExpressionBuilder.(C, F, C) -> RmlRelationExpression = { ph, f, c ->
  exist<N> { n ->
    exist<S> { s -> ext.NewInputHeapAccess(s, ph, f) }.order(n, DFAConstants.maxPlaceholders, curPlaceholders) *
      InputRelationsPredefined.placeholderValue(n, c)
  }
}

/**
 * A new placeholder remembers the fields read on the way to it.
 */
fun updatePointsToRule12(ext: FieldsMustExtension): ExpressionBuilder.(C, F) -> RmlRelationExpression = { c, f ->
  exist<C, F> { ph, f1 -> ext.NewInputHeap(ph, f1, c) * (ext.PlaceholderUsedFields(ph, f) + (f eq f1)) }
}

/**
 * Reads for which no placeholder was left.
 */
fun updatePointsToRule13(ext: FieldsMustExtension): ExpressionBuilder.(C, F) -> RmlRelationExpression = { ph, f ->
  disableSemiNaive { ext.NewInputHeapAccess(some, ph, f) * !ext.NewInputHeap(ph, f, some) }
}

/**
 * A field read at a placeholder holds the new placeholder, or without one any possible value.
 */
fun updatePointsToRule14(ext: FieldsMustExtension): ExpressionBuilder.(C, F, C) -> RmlRelationExpression = { ph, f, c ->
  ext.NewInputHeap(ph, f, c) + ext.OverflownHeapPT(ph, f) * fieldPossibleValues(f, c)
}

fun updatePointsToRule15(ext: FieldsMustExtension): ExpressionBuilder.(C, F, C) -> RmlRelationExpression = updatePointsToRule14(ext)

/**
 * The input heap as the function reads it.
 */
fun fieldsFinish1(ext: FieldsMustExtension): ExpressionBuilder.(C, F, C) -> RmlRelationExpression = { c, f, c2 ->
  currentInputHeapPT(c, f, c2) * exist<S> { s -> ext.InputHeapAccess(s, c, f) }
}

/**
 * What the function may leave in the fields of its placeholders, when its exit is reached.
 */
val fieldsFinish2: ExpressionBuilder.(M, K, C, F, C) -> RmlRelationExpression = { m, k, ph, f, c ->
  exist<S> { s -> InputRelations.exitStmt(m, s) * reached(s, k) } * InputRelationsPredefined.placeholderValue(some, ph) * fieldMayPointsTo(ph, f, c)
}

/**
 * The record type of a placeholder: of its parameter, or of the field it was read from. Both may
 * be null (the flag).
 */
val fieldsFinishPlaceholderType: ExpressionBuilder.(C, R, B) -> RmlRelationExpression = { c, r, b ->
  (parameterPlaceholderType(c, r) +
    exist<C, F, R> { ph, f, r1 -> currentInputHeapPT(ph, f, c) * InputRelationsGlobal.fieldType(r1, f, r) } * InputRelationsPredefined.placeholderValue(some, c)) *
    (b eq constTrue())
}

/**
 * The type test of c against r1 for a value of type r: a record of the function, an unknown
 * instance or a placeholder of a subtype of r1 passes; a record of the function of another type
 * does not; an unknown instance or a placeholder may pass when r1 is a subtype of its type.
 */
fun fieldsMustFinishExist(builder: ExpressionBuilder, c: C, b: B, r1: R): (R) -> RmlRelationExpression = { r ->
  with(builder) {
    (curRecordInstances(c, r) + InputRelationsGlobal.unknownInstance(r, c) + placeholderType(c, r, some)) * subtypeTC(r, r1) * (b eq constTrue()) +
      curRecordInstances(c, r) * !subtypeTC(r, r1) * (b eq constFalse()) +
      FinishExistRelation(builder, c, r1)(r) * Any(b) +
      (InputRelationsGlobal.unknownInstance(r, c) + placeholderType(c, r, some)) * !subtypeTC(r, r1) * !subtypeTC(r1, r) * (b eq constFalse())
  }
}

object FieldsMustSummary {
  /**
   * c.f must hold o: o is the only value the field may hold, not counting the value of a field
   * never assigned (whose reads are reported apart).
   */
  context(ExpressionBuilder)
  fun summaryFieldMustPointsTo(c: C, f: F, o: C): RmlRelationExpression =
    fieldMayPointsTo(c, f, o) * !InputRelationsPredefined.notInitializedConstant(o) *
      forAll<C> { o2 -> (fieldMayPointsTo(c, f, o2) * !InputRelationsPredefined.notInitializedConstant(o2)) implies (o2 eq o) }
}
