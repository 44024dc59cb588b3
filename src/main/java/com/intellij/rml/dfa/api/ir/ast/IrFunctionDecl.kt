package com.intellij.rml.dfa.api.ir.ast

import com.intellij.rml.dfa.api.ir.IrLocation
import com.intellij.rml.dfa.api.ir.cfg.IrCfg

/**
 * A function with its parameters in call order and its body. parameterTypes gives the record type
 * of the parameters that hold records. A static initializer runs before the other functions.
 */
class IrFunctionDecl(
    override val name: IrFunctionID,
    override val location: IrLocation,
    val parameters: List<VarID>,
    val cfg: IrCfg,
    val isStaticInitializerFunction: Boolean = false,
    val parameterTypes: Map<VarID, IrRecordID> = emptyMap(),
) : IrTopLevelDecl {
    override fun accept(visitor: IrVisitor) = visitor.visitFunctionDecl(this)

    /**
     * The body is reached through IrCfg.accept, so blocks, instructions and conditions are
     * visited too.
     */
    override fun acceptChildren(visitor: IrVisitor) {
        name.accept(visitor)
        parameters.forEach { it.accept(visitor) }
        parameterTypes.values.forEach { it.accept(visitor) }
        cfg.accept(visitor)
    }

    /**
     * The same function with a transformed body.
     */
    fun withCfg(cfg: IrCfg) = IrFunctionDecl(name, location, parameters, cfg, isStaticInitializerFunction, parameterTypes)

    override fun toString(): String = "fun $name(${parameters.joinToString()})"
}
