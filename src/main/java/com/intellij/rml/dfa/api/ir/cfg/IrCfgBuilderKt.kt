@file:JvmName("IrCfgBuilderKt")

package com.intellij.rml.dfa.api.ir.cfg

/**
 * Runs the lambda on a fresh builder and returns the finished graph.
 */
fun buildCfg(builder: IrCfgBuilder.() -> Unit): IrCfg {
    val cfgBuilder = IrCfgBuilder()
    cfgBuilder.builder()
    return cfgBuilder.build()
}
