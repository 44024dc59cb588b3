package com.intellij.rml.dfa.ide.examples

import com.intellij.lang.Language
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement
import com.intellij.rml.dfa.DFAEvaluator
import com.intellij.rml.dfa.api.ir.ast.IrEqualityKind
import com.intellij.rml.dfa.api.ir.ast.IrType
import com.intellij.rml.dfa.api.ir.ast.IrVarRefExpr
import com.intellij.rml.dfa.api.ir.cfg.buildCfg
import com.intellij.rml.dfa.api.rml.analyses.MayPointsToAnalysis
import com.intellij.rml.dfa.api.rml.analyses.outgoingPT
import com.intellij.rml.dfa.api.rml.input.DomainInfo
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.DFARelationInfo
import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.devtools.picasso.graph.CFGBuilder
import com.intellij.rml.dfa.domains.DomainTypeManager
import com.intellij.rml.dfa.examples.Conditions
import com.intellij.rml.dfa.examples.compare
import com.intellij.rml.dfa.examples.exampleAnalysis
import com.intellij.rml.dfa.examples.int
import com.intellij.rml.dfa.examples.translate
import com.intellij.rml.dfa.examples.v
import com.intellij.rml.dfa.ide.DFACfgGenerator
import com.intellij.rml.dfa.ide.DFADebugProvider
import com.intellij.rml.dfa.ide.createAnalysisRunner
import com.intellij.rml.dfa.ide.getLocation
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation
import java.nio.file.Paths
import javax.swing.SwingUtilities
import standin.HostWindow
import standin.Plugins

// The language plug-in's part: DFA debug support for the example's files, registered by the plug-in's own
// descriptor (example/META-INF/plugin.xml), and the IR of a file's function.

class ExampleDebugProvider : DFADebugProvider {
  override val language: Language = PlainTextLanguage.INSTANCE
  override val fileExtension = "txt"
  override val domainTypeManager: DomainTypeManager = DomainInfo.domainTypeManager
  override val outputRelations: List<RmlRelation> = listOf(outgoingPT)

  override fun getCFGGenerator(project: Project): DFACfgGenerator = object : DFACfgGenerator(project, CFGBuilder(listOf(outgoingPT))) {
    override fun computeStatementRange(relations: Map<String, DFARelationInfo>): Map<Int, List<String>>? = null
  }
}

/**
 * The one function of an example file, which spans the whole text.
 */
class ExampleFunction(private val file: PsiFile) : PsiNamedElement {
  override fun getName() = file.text.substringBefore("(")
  override fun getProject() = file.project
  override fun getContainingFile() = file
  override fun getTextRange() = TextRange(0, file.text.trimEnd().length)
}

/**
 * The function of example.txt, `x = 1; if (x == 1) y = 2 else y = 3; return y`, built through the IR API: its
 * attribute, located in the file, and its RML facts.
 */
fun buildExampleFunction(file: PsiFile): Pair<Attribute, List<DFATuple>> {
  val element = ExampleFunction(file)
  val function = Attribute("<${element.name}>", getLocation(element), element.name)
  val cfg = buildCfg {
    addAssignmentStmt(v("x"), int(1))
    simplifyBoolExpr(compare("x", IrEqualityKind.EQ, 1), Conditions) { branch, isTrue -> branch.addAssignmentStmt(v("y"), int(if (isTrue) 2 else 3)) }
    addReturnStmt(IrVarRefExpr(v("y"), IrType.Integer))
  }
  return function to translate(function, cfg)
}

/**
 * Runs MayPointsToAnalysis on the file's function with the project's runner.
 */
fun analyzeExampleFile(file: PsiFile) {
  val (function, tuples) = buildExampleFunction(file)
  val evaluator = DFAEvaluator(exampleAnalysis(), createAnalysisRunner(file.project))
  evaluator.analyzeFunction(function, tuples)
  evaluator.finish()
}

/**
 * The host's part: loads the plug-ins through their plugin.xml, opens example.txt in an editor and the DFA tool
 * window, analyses the file in dev mode and leaves the window to the user.
 */
fun main() {
  val path = Paths.get(ExampleDebugProvider::class.java.classLoader.getResource("example.txt")!!.toURI()).toString()
  Registry.setValue("rml.dfa.dev.mode", true)
  Registry.setValue("rml.dfa.log", true)
  val project = Project("DFA example")
  SwingUtilities.invokeLater {
    val window = HostWindow(project)
    window.openFile(path)
    Plugins.actions().first { it.id == "DFA.ShowToolWindow" }.action.actionPerformed(AnActionEvent(project))
    window.isVisible = true
    val file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().refreshAndFindFileByPath(path)!!)!!
    window.runInBackground("DFA of ${file.name}") { analyzeExampleFile(file) }
  }
}
