/*
 * Declares the field points-to relations and a must points-to extension that tracks the values
 * stored in record fields. Each updatePointsTo step adds field edges from numbered rules. It also
 * finds placeholder fields read for the first time and expands those reads into new input heap
 * entries. The intermediate program uses those entries to grow the invalidated records, and the
 * finish program turns the field results into summary, heap and type-filter relations.
 */
package com.intellij.rml.dfa.analyzes.extensions

import com.intellij.rml.dfa.api.rml.input.B
import com.intellij.rml.dfa.api.rml.input.C
import com.intellij.rml.dfa.api.rml.input.F
import com.intellij.rml.dfa.api.rml.input.M
import com.intellij.rml.dfa.api.rml.input.R
import com.intellij.rml.dfa.api.rml.input.S
import com.intellij.rml.dfa.api.rml.input.V
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation3
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation4
import com.intellij.rml.dfa.analyzes.MustPointsToAnalysis
import com.intellij.rml.dfa.analyzes.MustPointsToExtensionApi
import com.intellij.rml.dfa.analyzes.constLeakStatement
import com.intellij.rml.dfa.api.rml.input.InputRelations
import com.intellij.rml.dfa.api.rml.input.InputRelationsGlobal
import com.intellij.rml.dfa.analyzes.input.InputRelationsPredefined
import com.intellij.rml.dfa.api.rml.input.O
import com.intellij.rml.dfa.analyzes.subtypeTC
import com.intellij.rml.dfa.analyzes.uncontrolledVar
import com.intellij.rml.dfa.analyzes.varLeakStatement
import com.intellij.rml.dfa.analyzes.varMayPointsTo
import com.intellij.rml.dfa.api.rml.unknownConst
import com.intellij.rml.dfa.scripts.rml.dsl.Declarations
import com.intellij.rml.dfa.scripts.rml.dsl.DfaAnalysisExtension
import com.intellij.rml.dfa.scripts.rml.dsl.Program
import com.intellij.rml.dfa.scripts.rml.dsl.lang.Any
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation2
import kotlin.reflect.KClass

/**
 * Filled in finish from FieldsMustSummary, before inputHeapPT is copied from it.
 */
val fieldMustPointsTo =
RmlRelation3<C, F, C>("FieldMustPointsTo")

/**
 * Gets new edges from several rules in every update step, and is the only relation listed in
 * loopRelations.
 */
val fieldMayPointsTo =
RmlRelation3<C, F, C>("FieldMayPointsTo")

val invalidatedRecords =
RmlRelation1<C>("InvalidatedRecords")

val heapPTStart =
RmlRelation3<C, F, C>("HeapPTStart")

/**
 * A placeholder and field pair that already has an entry here is not counted again as a new read
 * in updatePointsTo.
 */
val currentInputHeapPT = RmlRelation3<C, F, C>("CurrentInputHeapPT")

val fieldAccess =
RmlRelation3<S, V, F>("FieldAccess")

val inputHeapPT =
RmlRelation4<M, C, F, C>("InputHeapPT")

val assignedField =
RmlRelation1<F>("AssignedField")

/**
 * Filled only in finish, where each case fixes the last column to true, to false, or leaves it
 * open.
 */
val typeFilter = RmlRelation4<C, R, B, B>("TypeFilter")

val typeFilterExact = RmlRelation3<C, R, B>("TypeFilterExact")

val placeholderType = RmlRelation3<C, R, B>("PlaceholderType")

/**
 * Builds on MustPointsToAnalysis, which it names as baseAnalysis; the Program values below are the
 * hooks it supplies to that analysis.
 */
class FieldsMustExtension : MustPointsToExtensionApi(), DfaAnalysisExtension {

  override val baseAnalysis: KClass<MustPointsToAnalysis> = MustPointsToAnalysis::class

  // modifiedHeapPT is listed as an input here, yet the finish program writes it.
  override val input by Declarations {
    +InputRelations.load
    +store
    +InputRelations.storeConst
    +InputRelations.storeVar
    +InputRelations.storeExpr
    +copyFields
    +uncontrolledVar
    +InputRelations.uncontrolledFieldStmt
    +InputRelationsGlobal.field
    +magicField
    +modifiedHeapPT
    +varLeakStatement
    +constLeakStatement
    +fieldPossibleValues
    +InputRelationsGlobal.staticInitializerFunction
    +curRecordInstances
    +InputRelationsGlobal.unknownInstance
    +subtypeTC
    +InputRelations.parameter
    +InputRelations.parameterType
    +InputRelationsGlobal.globalVarType
    +InputRelationsGlobal.fieldType
  }

  override val output by Declarations {
    +fieldMustPointsTo
    +fieldMayPointsTo
    +invalidatedRecords
    +heapPTStart
    +currentInputHeapPT
    +typeFilter
    +typeFilterExact
  }

  // Holds this step's placeholder field reads that currentInputHeapPT does not yet cover.
  internal val NewInputHeapAccess = RmlRelation3<S, C, F>("NewInputHeapAccess")
  // Collects every step's NewInputHeapAccess before rule 10 replaces it.
  internal val InputHeapAccess = RmlRelation3<S, C, F>("InputHeapAccess")
  // Replaced in every step by rule 11; the intermediate program reads it to spread invalidation.
  internal val NewInputHeap = RmlRelation3<C, F, C>("NewInputHeap")
  internal val OverflownHeapPT = RmlRelation2<C, F>("OverflownHeapPT")
  // Filled by rule 12; a new read of a field already listed here marks its placeholder as
  // recursive.
  internal val PlaceholderUsedFields = RmlRelation2<C, F>("PlaceholderUsedFields")
  internal val RecursivePlaceholders = RmlRelation1<C>("RecursivePlaceholders")
  private val IsRecordInstance = RmlRelation1<C>("IsRecordInstance")

  override val summary by Declarations {
    +summaryDeclarations
  }

  override val globalSummary by Declarations {
    +globalSummaryDeclarations
  }

  override val forSecondPass by Declarations {
    +forSecondPassDeclarations
  }

  override val temp by Declarations {
    +NewInputHeapAccess
    +InputHeapAccess
    +PlaceholderUsedFields
    +RecursivePlaceholders
    +NewInputHeap
    +OverflownHeapPT
    +fieldAccess
    +IsRecordInstance
  }

  // Starts false, and only the handleUnknownsTrue and handleUnknownsFalse programs change it.
  internal val handleUnknowns = flag("handleUnknowns", false)

  override val init by Program {
    +initDeclarations
  }
  override val loopRelations by Declarations {
    +fieldMayPointsTo
  }

  override val handleUnknownsTrue by Program {
    assign(handleUnknowns, true)
  }

  override val handleUnknownsFalse by Program {
    assign(handleUnknowns, false)
  }

  // Order matters: the new reads computed here are used by the recursive check and saved into
  // InputHeapAccess before rule 10 overwrites them.
  override val updatePointsTo by Program {
    unite(varMayPointsTo, updatePointsToRule1)
    unite(fieldMayPointsTo, updatePointsToRule2)
    unite(fieldMayPointsTo, updatePointsToRule3)
    unite(fieldMayPointsTo, updatePointsToRule4)
    unite(fieldMayPointsTo, updatePointsToRule5(this@FieldsMustExtension))
    // A read of field f at statement s counts as new in two cases: a variable that may point to
    // placeholder c is read through f, or a call maps an input placeholder with an f entry in
    // inputHeapPT to c. In both cases, currentInputHeapPT must have no entry for c and f.
    assign(NewInputHeapAccess) { s, c, f -> disableSemiNaive {
      (exist<V> { v -> fieldAccess(s, v, f) * varMayPointsTo(v, c) } +
          exist<M, C, O> { m, ph1, o -> InputRelations.callExpression(s, m, o) * inputMayPointsTo(m, o, ph1, c) * inputHeapPT(m, ph1, f, some) }) *
              InputRelationsPredefined.placeholderValue(some, c) * !currentInputHeapPT(c, f, some) }
    }
    // Example: if PlaceholderUsedFields holds (p, f) and f is read again on p as a new read, then
    // p becomes recursive.
    unite(RecursivePlaceholders) { c -> exist<F> { f -> NewInputHeapAccess(some, c, f) * PlaceholderUsedFields(c, f) } }
    // For a recursive placeholder, the field that was read may point to every value
    // fieldPossibleValues lists for it.
    unite(fieldMayPointsTo) { ph, f, c -> NewInputHeapAccess(some, ph, f) * RecursivePlaceholders(ph) * fieldPossibleValues(f, c) }
    // Up to the next line NewInputHeapAccess holds this step's reads; the assign after it replaces them.
    unite(InputHeapAccess) { s, c, f -> NewInputHeapAccess(s, c, f) }
    // NewInputHeapAccess and NewInputHeap are replaced, not merged, so after this point they hold
    // only this step's results.
    assign(NewInputHeapAccess, updatePointsToRule10(this@FieldsMustExtension))
    assign(NewInputHeap, updatePointsToRule11(this@FieldsMustExtension))
    unite(PlaceholderUsedFields, updatePointsToRule12(this@FieldsMustExtension))
    unite(OverflownHeapPT, updatePointsToRule13(this@FieldsMustExtension))
    unite(fieldMayPointsTo, updatePointsToRule14(this@FieldsMustExtension))
    unite(currentInputHeapPT, updatePointsToRule15(this@FieldsMustExtension))
    // The target of each new input heap entry becomes a current placeholder.
    unite(curPlaceholders) { c -> NewInputHeap(some, some, c) }
  }

  override val intermediate by Program {
    // A value counts as a record instance in two cases. In the first, a static initializer has a
    // global of type r and the value is a current instance of r. In the second, that initializer
    // leaves the value uncontrolled and r is in tempInvalidatedRecords.
    assign(IsRecordInstance) { c ->
      exist<R, F, M> { r, f, m -> InputRelationsGlobal.staticInitializerFunction(m) *
              InputRelationsGlobal.globalVarType(m, f, r) *
              curRecordInstances(c, r) } +
      exist<R, F, M> { r, f, m -> InputRelationsGlobal.staticInitializerFunction(m) *
              uncontrolledVar(m, c) *
              InputRelationsGlobal.globalVarType(m, f, r) *
              tempInvalidatedRecords(r) }
    }
    // Invalidation spreads along new input heap edges out of invalidated records. Once any record
    // is invalidated, every possible value of every field joins. Values already invalidated stay
    // while some type has a field typed by its subtypeTC relative. Current or unknown instances of
    // any type in the second column of subtypeTC join outright.
    incrementalize(invalidatedRecords) { c ->
      exist<C, F> { v, f -> NewInputHeap(v, f, c) * invalidatedRecords(v) } +
      exist<F, C> { f, v -> invalidatedRecords(v) * InputRelationsGlobal.field(f) * fieldPossibleValues(f, c) } +
      exist<R, R, F> { r1, r2, f ->
        subtypeTC(r2, r1) *
                InputRelationsGlobal.fieldType(r1, f, r2) * invalidatedRecords(c) } +
      exist<R, R> { r1, r2 -> subtypeTC(r2, r1) * (curRecordInstances(c, r1) + InputRelationsGlobal.unknownInstance(r1, c)) }
    }
  }

  override val finish by Program {
    // Must be filled before inputHeapPT is copied from it.
    assign(fieldMustPointsTo) { c, f, o -> FieldsMustSummary.summaryFieldMustPointsTo(c, f, o) }
    assign(heapPTStart, fieldsFinish1(this@FieldsMustExtension))
    assign(inputHeapPT, fieldMustPointsTo)
    assign(modifiedHeapPT, fieldsFinish2)
    // Computed before typeFilter, which reads it.
    assign(placeholderType, fieldsFinishPlaceholderType)
    // Sets b for value c, type r1 and flag z. Example: for c = "0" with z true, the third case
    // gives b true, and the second case excludes that pair. A placeholder without placeholderType
    // and unknownConst each allow either b.
    assign(typeFilter) { c, r1, z, b ->
      exist(fieldsMustFinishExist(this, c, b, r1)) +
      !curRecordInstances(c, some) *
              !InputRelationsGlobal.unknownInstance(some, c) * !InputRelationsPredefined.placeholderValue(some, c) * !((c eq const("0")) * (z eq constTrue())) * (b eq constFalse()) +
              (c eq const("0")) * (z eq constTrue()) * (b eq constTrue()) +
               InputRelationsPredefined.placeholderValue(some, c) * !placeholderType(c, some, some) * Any(b) +
               placeholderType(c, some, const(true)) * (z eq constFalse()) * (b eq constFalse()) +
           (c eq unknownConst) * Any(b)
    }
    // Keeps only rows that pass. An unknown instance passes only for its own type, so an unknown
    // instance of r1 gets no row for a different type r2.
    assign(typeFilterExact) { c, r, z ->
      typeFilter(c, r, z, const(true)) *
      (!InputRelationsGlobal.unknownInstance(some, c) + InputRelationsGlobal.unknownInstance(r, c))
    }
  }
}
