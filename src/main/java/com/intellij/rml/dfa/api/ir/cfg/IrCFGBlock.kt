package com.intellij.rml.dfa.api.ir.cfg

import com.intellij.rml.dfa.api.ir.ast.IrInstruction
import com.intellij.rml.dfa.api.transform.CloneableNode

/**
 * This is a plain class, so graph nodes and terminator keys match by identity, not by contents.
 * The block owns a copy of its instructions, which IrProject.mutate may rewrite in place.
 */
class IrCFGBlock(instructions: List<IrInstruction>) : CloneableNode<IrCFGBlock> {
    val instructions: MutableList<IrInstruction> = instructions.toMutableList()

    override fun toString(): String {
        return instructions.joinToString("\n") { it.toString() }
    }

    companion object {
        fun createEmpty(): IrCFGBlock {
            return IrCFGBlock(emptyList())
        }
    }

    /**
     * The copy gets a new identity and its own copy of the instructions.
     */
    override fun clone(): IrCFGBlock = IrCFGBlock(instructions)
}
