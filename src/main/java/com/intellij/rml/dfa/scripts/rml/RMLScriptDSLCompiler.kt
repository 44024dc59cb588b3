/*
 * Compiles a parsed RML program into a runnable script. It translates the program into a statement
 * tree and arranges domains for that tree in a brute-force pool. It then checks and annotates the
 * tree for semi-naive evaluation and prunes unused relations before wrapping everything in a
 * script.
 */
package com.intellij.rml.dfa.scripts.rml

import com.intellij.openapi.util.Ref
import com.intellij.rml.dfa.domains.DomainTypeManager
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlProgram
import com.intellij.rml.dfa.scripts.rml.dsl.translator.RmlProgramTranslator
import com.intellij.rml.dfa.summaries.RmlParseException
import com.intellij.rml.dfa.ui.ThreadCallback

class RMLScriptDSLCompiler(private val typeManager: DomainTypeManager) {
    /**
     * This counter is shared by every compile call on the same instance, so node numbering
     * continues across scripts instead of restarting.
     */
    private val astNodeCounter = Ref.create(0)

    fun compile(
        name: String,
        rmlProgram: RmlProgram,
        threadCallback: ThreadCallback,
        domainPoolProfiler: DomainPoolProfiler = DomainPoolProfilerDummy,
    ): RMLScriptDSL {
        try {
            val varManager = VariablesManager(typeManager)
            val translator = RmlProgramTranslator(varManager, astNodeCounter)
            val compiledStmt = translator.translate(rmlProgram)
            val domainsPool = BruteForceDomainsPool(domainPoolProfiler)
            domainsPool.arrangeDomains(compiledStmt, varManager, threadCallback)
            // Runs on the translated tree and may throw a parse error for a rejected negation,
            // which the catch below then labels with the script name.
            checkForSemiNaive(compiledStmt, varManager)

            varManager.removeUnusedRelations()
            return RMLScriptDSL(
                name, compiledStmt, domainsPool, varManager
            )
        } catch (e: RmlParseException) {
            // Rewraps the error so its message ends with the script name, for example "... in
            // script foo".
            throw RmlParseException("${e.message} in script $name", e)
        }
    }
}
