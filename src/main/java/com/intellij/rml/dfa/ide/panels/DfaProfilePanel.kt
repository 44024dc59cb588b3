/*
 * Shows the DFA profiler tree as a tree table in a tool window panel, and can draw per-thread
 * running intervals as an SVG timeline opened in an editor. As a DFADebugModelListener, it clears
 * the table when a new model is created and reloads it from DFADebugModelProvider on finish,
 * unless Pin is checked. The update method replaces the single child of rootNode with a freshly
 * built tree, joined by FUNCTION_SET metadata when Aggregate is checked, then notifies the model.
 * The checkbox fields are lateinit and assigned only inside createPanel, so init must run before
 * any listener callback reads them.
 */
package com.intellij.rml.dfa.ide.panels

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.text.StringUtil
import com.intellij.rml.dfa.RMLInstancesProvider
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.devtools.DFADebugModelListener
import com.intellij.rml.dfa.devtools.RelationWithOrigin
import com.intellij.rml.dfa.ide.DFA_TOOLWINDOW_ID
import com.intellij.rml.dfa.ide.getPanel
import com.intellij.rml.dfa.ide.model.DFADebugModelProvider
import com.intellij.rml.dfa.scripts.Script
import com.intellij.rml.dfa.scripts.rml.profiler.tree.IProfileNode
import com.intellij.rml.dfa.scripts.rml.profiler.tree.ProfileData
import com.intellij.rml.dfa.scripts.rml.profiler.tree.ProfilerNodeMetadata
import com.intellij.rml.dfa.scripts.rml.profiler.tree.joinNodesWithMeta
import com.intellij.rml.dfa.scripts.rml.profiler.tree.transform
import com.intellij.rml.dfa.summaries.SummaryInfo
import com.intellij.rml.dfa.utils.formatDuration
import com.intellij.rml.dfa.utils.formatMemorySize
import com.intellij.rml.dfa.utils.formatNumber
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dualView.TreeTableView
import com.intellij.ui.treeStructure.treetable.ListTreeTableModelOnColumns
import com.intellij.ui.treeStructure.treetable.TreeTableModel
import com.intellij.util.ui.ColumnInfo
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JTable
import javax.swing.tree.DefaultMutableTreeNode

class DfaProfilePanel(val project: Project) : DFAPanelBase(), DFADebugModelListener {
  /**
   * Holds the raw profile data with both percentages precomputed by makeTree, so the columns only
   * format values.
   */
  inner class ProfileNode(val data: ProfileData, val timePercentAbsolute: Double, val timePercentRelative: Double) : Node(data.description, null, data.additionalData)

  companion object {
    fun getInstance(project: Project): DfaProfilePanel? = getPanel(project, DFA_TOOLWINDOW_ID, DfaProfilePanel::class)
  }

  private var rootNode = DefaultMutableTreeNode()
  private val treeModel = object : ListTreeTableModelOnColumns(rootNode, arrayOf(
    object : ColumnInfo<ProfileNode, String>("Name") {
      override fun valueOf(item: ProfileNode) = item.toString()
      // Returning TreeTableModel as the column class makes this column draw the tree itself, with
      // the expand handles.
      override fun getColumnClass() = TreeTableModel::class.java
    },

    object : ColumnInfo<ProfileNode, String>("Rel %") {
      // Keeps two decimals, so 12.345 shows as 12.35%.
      override fun valueOf(item: ProfileNode) = "${"%.2f".format(item.timePercentRelative)}%"

      override fun getWidth(table: JTable?) = 70
    },

    object : ColumnInfo<ProfileNode, String>("Abs %") {
      override fun valueOf(item: ProfileNode) = "${"%.2f".format(item.timePercentAbsolute)}%"

      override fun getWidth(table: JTable?) = 70
    },

    object : ColumnInfo<ProfileNode, String>("Time") {
      // This and the following metric columns show an empty cell when the value is null.
      override fun valueOf(item: ProfileNode): String = item.data.time?.let { formatDuration(it) } ?: ""

      override fun getWidth(table: JTable?) = 70
    },

    object : ColumnInfo<ProfileNode, String>("BDD ops") {
      override fun valueOf(item: ProfileNode): String = item.data.bddOpsCnt?.let { formatNumber(it) } ?: ""

      override fun getWidth(table: JTable?) = 70
    },

    object : ColumnInfo<ProfileNode, String>("BDD mem") {
      override fun valueOf(item: ProfileNode): String = item.data.bddMemByte?.let { formatMemorySize(it) } ?: ""

      override fun getWidth(table: JTable?) = 70
    },

    object : ColumnInfo<ProfileNode, String>("Invocations") {
      override fun valueOf(item: ProfileNode): String = item.data.invocations?.toString() ?: ""

      override fun getWidth(table: JTable?) = 50
    }
  )) {
    // rootNode is created without a user object, so it yields null here; every other node must
    // wrap a ProfileNode or the cast fails.
    override fun getValueAt(node: Any, column: Int): Any? {
      val userObject = (node as DefaultMutableTreeNode).userObject ?: return null
      return columns[column].valueOf(userObject as ProfileNode)
    }
  }

  internal val tree = TreeTableView(treeModel)
  internal lateinit var enableCheckBox: JCheckBox
  internal lateinit var aggregateCheckBox: JCheckBox
  internal lateinit var pinCheckBox: JCheckBox
  internal lateinit var threadsButton: JButton

  override fun preferredFocusedComponent() = tree

  fun isProfilingEnabled() = enableCheckBox.isSelected

  private fun initCheckBoxes() {
    // Only Aggregate rebuilds on toggle; Enable and Pin are just read when needed.
    aggregateCheckBox.addActionListener { update() }
  }

  init {
    installTree(tree.tree, tree)
    add(createPanel())
    initCheckBoxes()
  }

  private fun createPanel(): DialogPanel = panel {
    row {
      enableCheckBox = checkBox("Enable").component
      aggregateCheckBox = checkBox("Aggregate").component
      pinCheckBox = checkBox("Pin").component
      threadsButton = button("Threads") {
        showThreads()
      }.component

      // Aggregate starts selected, so the first load already shows joined nodes.
      aggregateCheckBox.isSelected = true
    }

    row {
      scrollCell(tree)
        .align(Align.FILL)
    }.resizableRow()
  }

  fun update() {
    val model = service<DFADebugModelProvider>().load(project)
    // With no model or no profiler tree, the current table is left as it is.
    var profileTree = model?.profilerTree ?: return
    if (aggregateCheckBox.isSelected) {
      profileTree = profileTree.joinNodesWithMeta(ProfilerNodeMetadata.FUNCTION_SET)
    }

    rootNode.removeAllChildren()
    rootNode.add(makeTree(profileTree))

    // Nodes were mutated directly, so the view must be told the structure changed or it keeps
    // showing stale rows.
    treeModel.nodeStructureChanged(rootNode)
  }

  /**
   * Built bottom-up by transform, so children arrive already converted. For parent time 200,
   * enclosing function time 400 and node time 50, Rel is 25% and Abs is 12.5%. A node equal to its
   * function data gets 100% for both. A node without a parent gets Rel 100%, and a node without
   * time gets 0 for both.
   */
  private fun makeTree(profileNode: IProfileNode): DefaultMutableTreeNode =
    profileNode.transform { data, parentData, functionData, children: List<DefaultMutableTreeNode> ->
      val time = data.time
      val parentTime = if (data == functionData) data.time else parentData?.time

      // Abs is measured against the enclosing function, or against the whole tree's root outside
      // any function; without a time there the build fails.
      val absoluteTime = (functionData ?: profileNode.profileData).time ?: throw IllegalStateException("Root or function node of profile tree must have time")
      val timePercentAbs = if (time != null) time.toDouble() / absoluteTime * 100 else 0.0
      val timePercentRel = if (time != null) time.toDouble() / (parentTime ?: time) * 100 else 0.0

      val node = DefaultMutableTreeNode(ProfileNode(data, timePercentAbs, timePercentRel))
      children.forEach { node.add(it) }

      node
    }

  @Suppress("UnstableApiUsage")
  internal fun showThreads() {
    val model = service<DFADebugModelProvider>().load(project)
    val runningInfos = model?.runningInfos ?: return
    if (runningInfos.isEmpty()) return
    // Each distinct thread gets one row, indexed by its first appearance.
    val threads = runningInfos.map { it.thread }.toSet().toList()
    val scaleX = 0.3
    val gapX = 50
    val boxHeight = 50
    val gapY = 50
    // With 2 threads: 2 * (50 + 50) + 50 = 250.
    val height = threads.size * (boxHeight + gapY) + gapY
    val minTime = runningInfos.minOf { it.start }
    val maxTime = runningInfos.maxOf { it.end }
    // A span of 1000 time units gives 1000 * 0.3 + 100 = 400 wide.
    val width = (maxTime - minTime) * scaleX + 2 * gapX

    val svg = buildString {
      append("""<svg width="${width}pt" height="${height}pt" xmlns="http://www.w3.org/2000/svg">""")

      runningInfos.forEach {
        val x1 = (it.start - minTime) * scaleX + gapX
        // Each interval becomes a box in its thread's row, from scaled start to scaled end.
        val y1 = threads.indexOf(it.thread) * (boxHeight + gapY) + gapY
        val x2 = (it.end - minTime) * scaleX + gapX
        val y2 = y1 + boxHeight

        append("<polygon points=\"$x1,$y1 $x1,$y2 $x2,$y2 $x2,$y1\" style=\"fill:lightgray\"/>")
        // The function name is escaped so characters like < or & cannot break the SVG markup.
        append("<text x=\"${x1 + 10}\" y=\"${y1 + boxHeight / 2}\" font-size=\"15pt\">${StringUtil.escapeXmlEntities(it.function.toString())} (${formatDuration(it.end - it.start)}; BDD: ${formatNumber(it.opCnt)})</text>")
      }

      append("</svg>")
    }
    // The SVG is kept in memory only and opened with focus.
    val file = LightVirtualFile("threads.svg", svg)
    FileEditorManager.getInstance(project).openFile(file, true)
  }

  override fun modelCreated(scripts: List<Script>) {
    // While pinned, the previous results stay visible across new runs.
    if (!pinCheckBox.isSelected) {
      rootNode.removeAllChildren()
      treeModel.nodeStructureChanged(rootNode)
    }
  }

  /**
   * Tuple and row events carry nothing this panel shows.
   */
  override fun outputTuples(function: Attribute, provider: RMLInstancesProvider) = Unit

  override fun rowAdded(function: Attribute, list: List<RelationWithOrigin>, summaryInfo: SummaryInfo?) = Unit

  override fun finish() {
    // When the run ends the tree is reloaded, unless pinned.
    if (!pinCheckBox.isSelected) {
      update()
    }
  }
}
