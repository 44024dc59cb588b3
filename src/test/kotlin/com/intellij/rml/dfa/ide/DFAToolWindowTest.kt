/*
 * Drives the DFA tool window headlessly, as a user would: actions are run by id, trees are read
 * node by node, and panel clicks are simulated. The tests cover opening the window and registering
 * its panels as debug-model listeners, the Inspector tree and relation dump files, and the
 * CFG-drawing action with its log messages. They also cover the summary intention and thread
 * picture, the Profiling tab, and the Debug tab. Each test opens the window before running an
 * analysis of example.txt. Swing work is queued, so helpers flush the event queue with an empty
 * invokeAndWait before reading results. Dev mode is switched on before every test because one test
 * turns it off.
 */
package com.intellij.rml.dfa.ide

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.rml.dfa.DFAEvaluator
import com.intellij.rml.dfa.SinglePassAnalysisDescription
import com.intellij.rml.dfa.analyzes.MustPointsToAnalysis
import com.intellij.rml.dfa.analyzes.input.InputRelationsPredefined
import com.intellij.rml.dfa.analyzes.varMayPointsTo
import com.intellij.rml.dfa.api.rml.input.DomainInfo
import com.intellij.rml.dfa.api.rml.input.InputRelationsExtra
import com.intellij.rml.dfa.api.rml.input.InputRelationsGlobal
import com.intellij.util.containers.MultiMap
import com.intellij.rml.dfa.utils.graph.buildGraph
import com.intellij.rml.dfa.summaries.SummaryEvaluator
import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.RMLOptions
import com.intellij.rml.dfa.PathSensitiveMode
import com.intellij.rml.dfa.ide.examples.analyzeExampleFile
import com.intellij.rml.dfa.ide.examples.buildExampleFunction
import com.intellij.rml.dfa.examples.exampleAnalysis
import com.intellij.rml.dfa.ide.panels.DFAInspectPanel
import com.intellij.rml.dfa.ide.panels.DFAReverseDebugPanel
import com.intellij.rml.dfa.ide.panels.DfaProfilePanel
import com.intellij.rml.dfa.ide.panels.FunctionNode
import com.intellij.rml.dfa.ide.panels.Node
import com.intellij.rml.dfa.ide.panels.RMLLogPanel
import com.intellij.testFramework.BinaryLightVirtualFile
import com.intellij.testFramework.LightVirtualFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.Plugins
import java.io.File
import java.nio.file.Paths
import javax.swing.SwingUtilities
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

/**
 * The DFA tool window on the stand-in host, headless, with the example's language plug-in (example/) as the
 * DFADebugProvider; the runs analyse example.txt through AnalysisRunnerImpl.
 */
class DFAToolWindowTest {
  private val project = Project("test")
  /**
   * Turns the class-path resource example.txt into a file system path.
   */
  private val examplePath = Paths.get(javaClass.classLoader.getResource("example.txt")!!.toURI()).toString()

  @TempDir
  lateinit var dir: File

  @BeforeEach
  fun devMode() {
    // Reset before each test, since the CFG test switches dev mode off.
    Registry.setValue("rml.dfa.dev.mode", true)
  }

  /**
   * refreshAndFindFileByPath makes the file system see files written during the test, such as
   * other.txt.
   */
  private fun psiFile(path: String): PsiFile =
    PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().refreshAndFindFileByPath(path)!!)!!

  /**
   * Runs the action registered under that id, as a menu invocation would.
   */
  private fun openToolWindow() =
    Plugins.actions().single { it.id == "DFA.ShowToolWindow" }.action.actionPerformed(AnActionEvent(project))

  /**
   * Flushing afterwards lets the panel updates queued by the run land before a test reads them.
   */
  private fun analyze() {
    analyzeExampleFile(psiFile(examplePath))
    SwingUtilities.invokeAndWait {}
  }

  private fun openFiles(): List<VirtualFile> = FileEditorManager.getInstance(project).openFiles.toList()

  /**
   * Flushing first ensures queued console output is in the document.
   */
  private fun logText(): String {
    SwingUtilities.invokeAndWait {}
    return (RMLLogPanel.getInstance(project)!!.consoleView as ConsoleViewImpl).editor.document.text
  }

  private fun DefaultMutableTreeNode.kids() = children().toList().map { it as DefaultMutableTreeNode }

  /**
   * Root of the Inspector tree, with one child per analysed function.
   */
  private fun inspectorRoot() = DFAInspectPanel.getInstance(project)!!.preferredFocusedComponent().model.root as DefaultMutableTreeNode

  /**
   * Clicks the OutgoingPT node under MayPointsToAnalysis to open its dump, which becomes the last
   * open file.
   */
  private fun outgoingPTDump(): LightVirtualFile {
    val analysis = inspectorRoot().kids().single().kids().single { it.userObject.toString() == "MayPointsToAnalysis" }
    (analysis.kids().map { it.userObject as Node }.single { it.name.startsWith("OutgoingPT (") }).clickHandler()
    return openFiles().last() as LightVirtualFile
  }

  @Test
  fun `the action opens the DFA tool window once, with Inspector, Debug, Profiling and Log, whose panels hear the runs`() {
    openToolWindow()
    // The second call must not add another window or duplicate tabs.
    openToolWindow()
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(DFA_TOOLWINDOW_ID)!!
    assertEquals(listOf("Inspector", "Debug", "Profiling", "Log"), toolWindow.contentManager.contents.map { it.displayName })
    assertTrue(toolWindow.isActive)
    assertSame(AllIcons.General.InspectionsEye, toolWindow.icon)
    // The panels are registered as listeners in this order: Inspector, Profiling, then Debug.
    assertEquals(listOf(DFAInspectPanel.getInstance(project), DfaProfilePanel.getInstance(project), DFAReverseDebugPanel.getInstance(project)),
                 getDebugModelListeners(project))
  }

  @Test
  fun `a dev-mode run lists the function's relations by producer, and a relation opens as a read-only dump of its tuples`() {
    openToolWindow()
    analyze()
    val function = inspectorRoot().kids().single()
    val functionNode = function.userObject as FunctionNode
    assertEquals("f", functionNode.name)
    assertSame(AllIcons.Nodes.Function, functionNode.icon)
    // Visitor relations come before the script's, each group sorted by name.
    assertEquals(listOf("Local visitor", "MayPointsToAnalysis"), function.kids().map { it.userObject.toString() })
    val analysis = function.kids()[1].kids().map { it.userObject as Node }
    // Node names carry a suffix with the tuple count, stripped here.
    assertEquals(listOf("ConditionHolds", "EqualityToConstFilter", "EqualityToConstNode", "IncomingPT", "OutgoingPT", "OutgoingPTFilter", "Reached"),
                 analysis.map { it.name.substringBefore(" (") })
    val outgoing = analysis.single { it.name.startsWith("OutgoingPT (") }
    // 10 tuples: x = 1 holds at seven statements and y = 2 at three, as the Debug test lists.
    assertTrue(outgoing.name.startsWith("OutgoingPT (10 tuples; "), outgoing.name)

    outgoing.clickHandler()
    val dump = openFiles().last() as LightVirtualFile
    // The dump is named after the relation with the rml-dump extension.
    assertEquals("OutgoingPT.rml-dump", dump.name)
    val info = dump.getUserData(DFAInspectPanel.TuplesKey)!!
    val lines = dump.content.lines()
    // Layout: the node name, a column header, a line starting with ---, then one row per tuple.
    assertEquals(outgoing.name, lines[0])
    assertEquals(listOf("Statement", "Context", "Variable", "Constant"), lines[1].split(Regex(" +")))
    val separator = lines.indexOfFirst { it.startsWith("---") }
    // Columns are split on runs of spaces.
    val rows = lines.drop(separator + 1).filter { it.isNotBlank() }.map { it.split(Regex(" +")) }
    // One line per tuple, in the relation's order; the context column shows the raw bits.
    assertEquals(info.tuples.map { t -> t.attributes.map { it.key }.let { listOf(it[0], it[2], it[3]) } }, rows.map { listOf(it[0], it[2], it[3]) })

    // The rml-dump file type: registered from plugin.xml, read-only, and the one that offers "Reverse debug".
    assertSame(RelationDumpFileType.instance, Plugins.fileType("rml-dump"))
    val dumpEditor = (FileEditorManager.getInstance(project).selectedEditor as TextEditor).editor
    assertFalse(dumpEditor.contentComponent.isEditable)
    // The intention is offered in the dump editor but not in an ordinary source editor.
    assertTrue(RMLReverseDebugFromTable().isAvailable(project, dumpEditor, PsiManager.getInstance(project).findFile(dump)!!))
    val source = FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, LocalFileSystem.getInstance().refreshAndFindFileByPath(examplePath)!!, 0), true)!!
    assertTrue(source.contentComponent.isEditable)
    assertFalse(RMLReverseDebugFromTable().isAvailable(project, source, psiFile(examplePath)))
  }

  @Test
  fun `the CFG action draws the function at the caret, and logs why when there is none, the model is stale or dev mode is off`() {
    openToolWindow()
    analyze()
    val action = Plugins.actions().single { it.id == "DFA.GenerateFunctionCfg" }.action
    val example = LocalFileSystem.getInstance().refreshAndFindFileByPath(examplePath)!!
    // Offset 10, the length of "f(c) {\n  x", places the caret inside f.
    val editor = FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, example, "f(c) {\n  x".length), true)!!
    action.actionPerformed(AnActionEvent(project))
    val cfg = openFiles().last()
    // The picture opens as an in-memory binary file named cfg.svg.
    assertTrue(cfg is BinaryLightVirtualFile && cfg.name == "cfg.svg")
    val svg = String(cfg.contentsToByteArray())
    assertTrue(svg.contains("<svg") && svg.contains(">f</text>") && svg.contains("ENTER NODE") && svg.contains("EXIT NODE"), svg)
    // The example's provider shows OutgoingPT on the statements: y holds 2 at the return.
    assertTrue(svg.contains("OutgoingPT"), svg)

    // In "g() {}", offset 3 is the space after the parentheses, outside the name g, hence the
    // logged message.
    val other = File(dir, "other.txt").apply { writeText("g() {}\n") }
    FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, LocalFileSystem.getInstance().refreshAndFindFileByPath(other.path)!!, 3), true)
    action.actionPerformed(AnActionEvent(project))
    assertTrue(logText().endsWith("No function declaration name contains offset 3 in file other.txt\n"), logText())

    // Editing a file makes the stored model stale.
    editor.document.insertString(0, " ")
    // Reselects the example so the action works on it again.
    FileEditorManager.getInstance(project).openFile(example, true)
    action.actionPerformed(AnActionEvent(project))
    assertTrue(logText().endsWith("[GenerateFunctionCfgHandler1] DFA is not completed\n"), logText())

    Registry.setValue("rml.dfa.dev.mode", false)
    action.actionPerformed(AnActionEvent(project))
    assertTrue(logText().endsWith("[GenerateFunctionCfgHandler1] Not in debug mode. You should enable rml.dfa.dev.mode in registry\n"), logText())
    // Only the first invocation produced a picture; the three failures only logged.
    assertEquals(1, openFiles().count { it.name == "cfg.svg" })
  }

  @Test
  fun `after a summary session run Show summary opens the function's summary, and Threads draws each function's run`() {
    openToolWindow()
    // Builds the function id and its input tuples from the example file.
    val (function, tuples) = buildExampleFunction(psiFile(examplePath))
    // MustPointsToAnalysis declares summaries: among them the contexts in which a function's exit is reached.
    val description = SinglePassAnalysisDescription(DomainInfo.domainTypesDescriptor,
      (InputRelationsExtra.relations + InputRelationsGlobal.relations + InputRelationsPredefined.relations).distinctBy { it.name },
      listOf(varMayPointsTo), listOf(MustPointsToAnalysis()), emptyList())
    // A call graph with the single function and no edges, run path-insensitively.
    SummaryEvaluator(createAnalysisRunner(project), description, buildGraph { addNode(function) }, emptyList(),
                     mapOf(PathSensitiveMode.PathInsensitive to MultiMap<Attribute, DFATuple>().apply { put(function, tuples) }),
                     emptyList(), emptyList(), emptyList(), RMLOptions()).evaluate()
    SwingUtilities.invokeAndWait {}
    val example = LocalFileSystem.getInstance().refreshAndFindFileByPath(examplePath)!!
    val editor = FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, example, "f(c) {\n  x".length), true)!!
    val intention = ShowFunctionSummaryIntention()
    assertTrue(intention.isAvailable(project, editor, psiFile(examplePath)))
    intention.invoke(project, editor, psiFile(examplePath))
    assertEquals("Summaries.txt", openFiles().last().name)
    // The summary file lists the reachable-exit fact of f with context 0.
    assertTrue("FunctionReachableExit(f, 0)" in (openFiles().last() as LightVirtualFile).content.lines(), (openFiles().last() as LightVirtualFile).content.toString())

    // Opens the thread picture as the last file.
    DfaProfilePanel.getInstance(project)!!.showThreads()
    val svg = (openFiles().last() as LightVirtualFile).content.toString()
    // Every x coordinate in the first points attribute must lie within the SVG's declared width.
    val width = Regex("<svg width=\"([0-9.]+)pt\"").find(svg)!!.groupValues[1].toDouble()
    val xs = Regex("points=\"([^\"]+)\"").find(svg)!!.groupValues[1].split(" ").map { it.substringBefore(",").toDouble() }
    assertTrue(xs.max() <= width, svg)
  }

  @Test
  fun `with Enable checked the Profiling tab shows the run's profile, per function or aggregated, and Pin keeps it`() {
    openToolWindow()
    val panel = DfaProfilePanel.getInstance(project)!!
    // Profiling must be enabled before the runs for them to be recorded.
    panel.enableCheckBox.doClick()
    val (function, tuples) = buildExampleFunction(psiFile(examplePath))
    // Two runs of the function in one session: two subtrees of the session that Aggregate joins.
    DFAEvaluator(exampleAnalysis(), createAnalysisRunner(project)).run {
      analyzeFunction(function, tuples)
      analyzeFunction(function, tuples)
      finish()
    }
    SwingUtilities.invokeAndWait {}
    val table = panel.tree
    fun rows(): List<List<Any?>> {
      // Expanding rows 0 to 2 one by one reveals the nested nodes as table rows.
      for (row in 0..2) table.tree.expandRow(row)
      return (0 until table.rowCount).map { row -> (0 until table.columnCount).map { table.getValueAt(row, it) } }
    }
    assertEquals(listOf("Name", "Rel %", "Abs %", "Time", "BDD ops", "BDD mem", "Invocations"), (0 until table.columnCount).map { table.getColumnName(it) })
    val aggregated = rows()
    assertEquals(listOf("Profiling session", "RML analysis", "Building domains", "Running visitors", "MayPointsToAnalysis-init", "MayPointsToAnalysis"),
                 aggregated.map { it[0] })
    // With Aggregate on, the two runs merge into one RML analysis row: 100% relative and absolute,
    // with 2 invocations.
    assertEquals(listOf("100.00%", "100.00%", "2"), listOf(aggregated[1][1], aggregated[1][2], aggregated[1][6]))
    assertTrue(aggregated.all { (it[3] as String).isNotEmpty() })

    // Each node's Rel % is of its parent's time and Abs % of its function's.
    val functionNode = (table.tree.getPathForRow(1).lastPathComponent as DefaultMutableTreeNode)
    // Row 1 is the RML analysis node, whose time is the base for each Abs %.
    val functionTime = (functionNode.userObject as DfaProfilePanel.ProfileNode).data.time!!.toDouble()
    functionNode.breadthFirstEnumeration().toList().drop(1).map { it as DefaultMutableTreeNode }.forEach { node ->
      val profile = node.userObject as DfaProfilePanel.ProfileNode
      val parentTime = ((node.parent as DefaultMutableTreeNode).userObject as DfaProfilePanel.ProfileNode).data.time
      // Nodes without a time of their own are not checked.
      profile.data.time?.let { time ->
        assertEquals(time / functionTime * 100, profile.timePercentAbsolute, 1e-9)
        // A parent without a time of its own counts as 100%.
        assertEquals(time.toDouble() / (parentTime ?: time) * 100, profile.timePercentRelative, 1e-9)
      }
    }

    // Turning Aggregate off shows each run on its own: two RML analysis rows with one invocation
    // each.
    panel.aggregateCheckBox.doClick()
    val perFunction = rows()
    assertEquals(listOf("Profiling session", "RML analysis", "Building domains"), perFunction.take(3).map { it[0] })
    assertEquals(2, perFunction.count { it[0] == "RML analysis" })
    assertTrue(perFunction.filter { it[0] == "RML analysis" }.all { it[6] == "1" })

    // A run without profiling leaves a pinned profile and clears an unpinned one.
    panel.enableCheckBox.doClick()
    panel.pinCheckBox.doClick()
    analyze()
    // Pinned: the run without profiling leaves the shown profile as it was.
    assertEquals(perFunction, rows())
    panel.pinCheckBox.doClick()
    analyze()
    // Unpinned: the next run clears the table.
    assertEquals(0, table.rowCount)
  }

  @Test
  fun `after Schedule refresh a run lists the output tuples in Debug, expanding one debugs it, and a dump line adds its tuple`() {
    openToolWindow()
    val panel = DFAReverseDebugPanel.getInstance(project)!!
    val root = panel.tree.model.root as DefaultMutableTreeNode
    val reverseDebug = Plugins.intentions().single { it is RMLReverseDebugFromTable }
    analyze()
    // A run before any reverse-debug request leaves the Debug tree empty.
    assertEquals(0, root.childCount)

    // With no debug data yet, the intention only schedules a refresh.
    outgoingPTDump()
    val dumpEditor = (FileEditorManager.getInstance(project).selectedEditor as TextEditor).editor
    val dumpFile = PsiManager.getInstance(project).findFile(dumpEditor.virtualFile)!!
    // With no debug data yet, the intention only schedules a refresh, which disables the refresh
    // button until the next run.
    reverseDebug.invoke(project, dumpEditor, dumpFile)
    assertFalse(panel.refreshButton!!.isEnabled)
    assertEquals(0, root.childCount)
    // The next run fills the tree and re-enables the button.
    analyze()
    assertTrue(panel.refreshButton!!.isEnabled)
    val function = root.kids().single()
    assertEquals("f", function.userObject.toString())
    // x = 1 holds at statements 2 to 11 except 5, 8 and 9 (seven tuples), and y = 2 holds at 7, 10
    // and 11. The stable sort puts the x tuples first without reordering them.
    assertEquals((2..11).filter { it != 5 && it != 8 && it != 9 }.map { "OutgoingPT(\"$it\", \"0\", \"x\", \"1\")" } +
                   listOf(7, 10, 11).map { "OutgoingPT(\"$it\", \"0\", \"y\", \"2\")" },
                 function.kids().map { it.userObject.toString() }.sortedBy { it.contains("y") })
    // Each child holds a "lazy" placeholder until it is expanded.
    assertTrue(function.kids().all { it.kids().single().userObject == "lazy" })

    // Expanding x = 1 at statement 2: the rule of OutgoingPT, with Reached and the constant assignment as inputs.
    val tuple = function.kids().first()
    // Expanding the first tuple replaces its placeholder with the derivation step that produced
    // it.
    panel.tree.expandPath(TreePath(arrayOf(root, function, tuple)))
    val step = tuple.kids().single()
    assertSame(AllIcons.Actions.TraceOver, (step.userObject as Node).icon)
    assertTrue(step.userObject.toString().startsWith("OutgoingPT(\$0, \$1, \$2, \$3) = "), step.userObject.toString())
    // The input Reached shows its context as raw bits, while OutgoingPT shows it as "0".
    assertEquals(listOf("Reached(\"2\", \"00000000\")", "AssignmentFromConstAll(\"2\", \"x\", \"1\")"), step.kids().map { it.userObject.toString() })
    assertTrue(step.kids().all { it.kids().single().userObject == "lazy" })

    // "Reverse debug" on a tuple line of the dump adds that tuple, selected, and shows the Debug tab.
    val lines = dumpEditor.document.text.lines()
    // Finds the dump row for statement 11 with context bits 00000000, variable y and constant 2.
    val line = lines.indexOfFirst { it.split(Regex(" +")) == listOf("11", "00000000", "y", "2") }
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(DFA_TOOLWINDOW_ID)!!
    // Selecting the Inspector tab first makes the switch to Debug observable.
    toolWindow.contentManager.setSelectedContent(toolWindow.contentManager.contents[0])
    dumpEditor.caretModel.moveToOffset(dumpEditor.document.getLineStartOffset(line))
    reverseDebug.invoke(project, dumpEditor, dumpFile)
    assertEquals("Debug", toolWindow.contentManager.selectedContent.displayName)
    val added = root.kids().last()
    assertEquals("OutgoingPT(\"11\", \"0\", \"y\", \"2\")", added.userObject.toString())
    assertSame(added, panel.tree.lastSelectedPathComponent)
    // The separator line is no tuple.
    dumpEditor.caretModel.moveToOffset(dumpEditor.document.getLineStartOffset(lines.indexOfFirst { it.startsWith("---") }))
    reverseDebug.invoke(project, dumpEditor, dumpFile)
    // Still two children: the separator line added nothing.
    assertEquals(2, root.childCount)
  }
}
