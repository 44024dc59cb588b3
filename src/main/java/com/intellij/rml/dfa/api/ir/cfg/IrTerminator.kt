/*
 * Conditional exit of a block: a condition plus true and false targets.
 */
package com.intellij.rml.dfa.api.ir.cfg

import com.intellij.rml.dfa.api.ir.ast.IrCondition

class IrTerminator(val condition: IrCondition, val trueBranch: IrCFGBlock, val falseBranch: IrCFGBlock)
