package com.intellij.rml.dfa.api.ir.cfg

import com.intellij.rml.dfa.api.ir.ast.IrInstruction
import com.intellij.rml.dfa.api.transform.CloneableNode

/**
 * This is a plain class, so graph nodes and terminator keys match by identity, not by contents.
 */
class IrCFGBlock(val instructions: List<IrInstruction>) : CloneableNode<IrCFGBlock> {
    override fun toString(): String {
        return instructions.joinToString("\n") { it.toString() }
    }

    companion object {
        fun createEmpty(): IrCFGBlock {
            return IrCFGBlock(emptyList())
        }
    }

    /**
     * The copy gets a new identity but shares the same instruction list.
     */
    override fun clone(): IrCFGBlock = IrCFGBlock(instructions)
}
