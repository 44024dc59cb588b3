/*
 * Shows data-flow analysis results as a Swing tree in a tool window panel, with buttons to build a
 * CFG or call graph and to open the collected summaries in an editor. As a DFADebugModelListener
 * it is driven by modelCreated, then rowAdded once per function, then finish. modelCreated queues
 * a snapshot of expanded rows and a clear of the tree. Each rowAdded builds its function subtree
 * on the calling thread and queues the insertion, and finish queues re-expansion. SummaryInfo
 * objects and summary text are gathered across rowAdded calls and reset in modelCreated. Clicking
 * a relation leaf opens its tuples as an in-memory file tagged with TuplesKey.
 */
package com.intellij.rml.dfa.ide.panels

import com.intellij.icons.AllIcons
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.rml.dfa.RMLInstancesProvider
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.AttributeConsole
import com.intellij.rml.dfa.atttributes.DFARelationInfo
import com.intellij.rml.dfa.devtools.DFADebugModelListener
import com.intellij.rml.dfa.devtools.RelationCategory
import com.intellij.rml.dfa.devtools.RelationWithOrigin
import com.intellij.rml.dfa.ide.DFADebugProvider
import com.intellij.rml.dfa.ide.DFA_TOOLWINDOW_ID
import com.intellij.rml.dfa.ide.RelationDumpFileType
import com.intellij.rml.dfa.ide.RelationDumpLanguage
import com.intellij.rml.dfa.ide.getPanel
import com.intellij.rml.dfa.ide.model.DFADebugRequestConfiguration
import com.intellij.rml.dfa.scripts.Script
import com.intellij.rml.dfa.summaries.SummaryInfo
import com.intellij.rml.dfa.ui.console.RelationsConsole
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.treeStructure.Tree
import javax.swing.Icon
import javax.swing.SwingUtilities
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

class DFAInspectPanel(private val project: Project) : DFAPanelBase(), DFADebugModelListener {

  /**
   * Maps script name to its position. populateRelations dereferences it with !!, so
   * setScriptsOrder must be called before rowAdded passes relations that need sorting.
   */
  private var scriptsOrder: Map<String, Int>? = null

  /**
   * Number of top-level function nodes before the last clear, compared in finish to decide whether
   * expansionState still fits the tree.
   */
  private var prevRowsCnt = 0
  private var expansionState: List<Boolean> = emptyList()

  private val rootNode = DefaultMutableTreeNode()
  private val treeModel = DefaultTreeModel(rootNode)

  private val tree = Tree(treeModel)
  private val summaryInfos = mutableMapOf<Attribute, SummaryInfo>()

  private val printedSummaries = StringBuilder()

  companion object {
    val TuplesKey: Key<DFARelationInfo> = Key.create("TuplesKey")
    fun getInstance(project: Project): DFAInspectPanel? {
      return getPanel(project, DFA_TOOLWINDOW_ID, DFAInspectPanel::class)
    }
  }

  init {
    installTree(tree)
    val state = DFADebugRequestConfiguration.default
    val panel = panel {
      row {
        button("Build CFG") {
          RmlBuildCFGRequestHandler().handle(project, state)
        }
        button("Build CallGraph") {
          RmlBuildCallGraphRequestHandler().handle(project, state)
        }
        button("Print summaries") {
          openSummaryInEditor(printedSummaries.toString(), project)
        }
        checkBox("Attach nodes to files").bindSelected(state::attachNodesToFiles)
      }
      row {
        cell(JBScrollPane(tree)).align(Align.FILL)
      }.resizableRow()
    }

    add(panel)
  }

  override fun preferredFocusedComponent(): Tree {
    return tree
  }

  fun setScriptsOrder(scripts: List<Script>) {
    // Scripts [a, b] give {a=0, b=1}; a repeated name keeps its last index because associate
    // overwrites.
    scriptsOrder = scripts.withIndex().associate { it.value.name to it.index }
  }

  override fun modelCreated(scripts: List<Script>) {
    SwingUtilities.invokeLater {
      // Taken inside the queued runnable, so it reads the rows as displayed just before this same
      // runnable clears them.
      expansionState = (0 until tree.rowCount).map { row ->
        tree.isExpanded(row)
      }
      prevRowsCnt = rootNode.childCount
      rootNode.removeAllChildren()
      treeModel.nodeStructureChanged(rootNode)
    }
    // Cleared at once on the calling thread, unlike the tree nodes, whose removal is queued.
    printedSummaries.clear()
    summaryInfos.clear()
  }

  override fun rowAdded(function: Attribute, list: List<RelationWithOrigin>, summaryInfo: SummaryInfo?) {
    summaryInfo?.let {
      summaryInfos[function] = it
    }

    // Reads from the map rather than the argument, so a function that got a summary in an earlier
    // call keeps it when this call passes null.
    val producerNode = DefaultMutableTreeNode(FunctionNode(function, project, summaryInfos[function]))

    populateRelations(list, producerNode)

    summaryInfo?.let {
      printedSummaries.append(it.code).append("\n\n")
    }

    // Added on the event thread, after the clear that modelCreated queued.
    SwingUtilities.invokeLater {
      rootNode.add(producerNode)
      treeModel.nodeStructureChanged(rootNode)
    }
  }

  private fun populateRelations(list: List<RelationWithOrigin>, parent: DefaultMutableTreeNode) {
    // Orders groups by category first, then by the producing script's position from
    // setScriptsOrder, and recurses into subgroups with the same ordering.
    list
      .sortedWith(compareBy({ it.category }, { scriptsOrder!![it.producer] }))
      .forEach { info ->
        val nodePresentation = info.producer ?: ""
        val icon: Icon = when (info.category) {
          RelationCategory.Visitor -> AllIcons.Actions.StepOut
          RelationCategory.Script -> AllIcons.Actions.TraceOver
          RelationCategory.Global -> AllIcons.Actions.GroupByModule
        }
        val relationsNode = DefaultMutableTreeNode(Node(nodePresentation, icon))

        populateRelations(info.subgroups, relationsNode)

        info.relations.values
          .sortedBy(DFARelationInfo::relationName)
          .forEach {
            // The leaf's click action can run after the project is closed, so it checks disposal
            // before opening an editor.
            val treeNode = DefaultMutableTreeNode(Node(it.toString(), AllIcons.Nodes.Record) {
              if (!project.isDisposed) {
                openRelationInEditor(it)
              }
            })
            relationsNode.add(treeNode)
          }

        parent.add(relationsNode)
      }
  }

  /**
   * Tuple output is ignored here; relations are shown only through the tree and the editor.
   */
  override fun outputTuples(function: Attribute, provider: RMLInstancesProvider) {}

  override fun finish() {
    SwingUtilities.invokeLater {
      // Restore the previous expansion only when the tree has the same number of rows as before
      if (prevRowsCnt == rootNode.childCount) {
        // Rows are re-expanded by their saved index, and only those that were expanded.
        expansionState.withIndex()
          .filter { it.value }
          .forEach { tree.expandRow(it.index) }
      }
      else {
        // A count mismatch drops the saved state, so the stale row indices are not applied.
        prevRowsCnt = 0
      }
    }
  }

  fun getSummaryInfo(function: Attribute) = summaryInfos[function]

  private fun openRelationInEditor(relationInfo: DFARelationInfo) {
    val attributeConsole = AttributeConsole()
    val relationConsole = RelationsConsole(attributeConsole)
    // Prints at most 1000 tuples with every domain column selected, e.g. three domains give fields
    // [0, 1, 2].
    val numTuples = 1000
    val selectedFields = IntArray(relationInfo.domainNames.size) { it }
    val displayRawValues = true
    relationConsole.print(
      relationInfo,
      numTuples,
      selectedFields,
      DFADebugProvider.getInstance().domainTypeManager,
      displayRawValues
    )
    // Named after the relation with the dump file type's extension, so the editor uses the
    // relation-dump language.
    val vfile = LightVirtualFile("${relationInfo.relationName}.${RelationDumpFileType.instance.defaultExtension}",
                                 RelationDumpLanguage.instance,
                                 attributeConsole.content)
    // Attaching the relation lets code that sees this editor file get back the DFARelationInfo it
    // was printed from.
    vfile.putUserData(TuplesKey, relationInfo)
    FileEditorManager.getInstance(project).openFile(vfile, true)
  }
}
