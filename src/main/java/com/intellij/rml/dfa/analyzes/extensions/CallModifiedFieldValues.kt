/*
 * Relates the value c2 that field f of record c1 may hold after the call at s in context k1, using
 * the callee's modified-heap summary, whose placeholders are mapped back at s: ph1 to a constant
 * aliasing c1, ph2 to c2.
 */
package com.intellij.rml.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.reached
import com.intellij.rml.dfa.api.rml.input.C
import com.intellij.rml.dfa.api.rml.input.F
import com.intellij.rml.dfa.analyzes.input.InputRelationsPredefined
import com.intellij.rml.dfa.api.rml.input.K
import com.intellij.rml.dfa.api.rml.input.M
import com.intellij.rml.dfa.api.rml.input.S
import com.intellij.rml.dfa.api.rml.DFAConstants
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.scripts.rml.dsl.lang.ExpressionBuilder

// Values of field f of record c1 after a call at s that modifies the heap of the callee
internal object CallModifiedFieldValues : (ExpressionBuilder, S, K, C, F, C) -> RmlRelationExpression {

    /**
     * Each call builds a new expression with the given builder; the object itself holds no state.
     */
    override fun invoke(
        builder: ExpressionBuilder,
        s: S, k1: K, c1: C, f: F, c2: C
    ): RmlRelationExpression = with(builder) {
        // A summary entry under the unknown field counts only when the callee records nothing for
        // f itself and f is not magic, and an uninitialized c2 is dropped when the callee also
        // stored the unknown constant into f.
        reached(s, k1) * exist { m: M, k2: K, ph1: C, ph2: C ->
            callContext(s, k1, k2) *
                    functionReachableExit(m, k2) *
                    (modifiedHeapPT(
                        m,
                        k2,
                        ph1,
                        f,
                        ph2
                    ) + modifiedHeapPT(
                        m,
                        k2,
                        ph1,
                        const<F>(DFAConstants.unknownField),
                        ph2
                    ) *
                    !modifiedHeapPT(m, k2, ph1, f, some) *
                    !magicField(f)) *
                    exist { c: C -> substitutePlaceholders(s, m, k1, ph1, c) * aliasingConsts(k1, c, c1) } *
                    substitutePlaceholders(s, m, k1, ph2, c2) *
                    !(InputRelationsPredefined.notInitializedConstant(c2) * modifiedHeapPT(m, k2, ph1, f, const<C>(DFAConstants.unknownConst))) *
                    recordHasField(c1, f, some)
        }
    }
}
