/*
 * Collects instructions in order, then copies them into a read-only list to make an IrCFGBlock.
 */
package com.intellij.rml.dfa.api.ir.cfg

import com.intellij.rml.dfa.api.ir.ast.IrInstruction

internal class IrCfgMutableBlock {
    private val instructions = mutableListOf<IrInstruction>()

    fun size() = instructions.size

    fun addInstruction(inst: IrInstruction) {
        instructions.add(inst)
    }
    fun toIrCfgBlock() = IrCFGBlock(instructions.toList())
}
