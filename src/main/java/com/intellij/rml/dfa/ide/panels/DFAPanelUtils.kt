/*
 * Shared helpers for the DFA tool-window panels: open a source location or summary text in an
 * editor, and wire up a Tree whose nodes hold Node user objects. installTree hides the root and
 * adds a mouse listener: a double-click runs the node's click handler, and a right-click builds a
 * details popup, which for a FunctionNode also has buttons that call openLocationInEditor,
 * showFunctionCfg and openSummaryInEditor. It also adds an Enter-key listener, a renderer and
 * speed search.
 */
package com.intellij.rml.dfa.ide.panels

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.VerticalFlowLayout
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.text.StringUtil
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.Location
import com.intellij.rml.dfa.ide.DFADebugProvider
import com.intellij.rml.dfa.ide.getPsiFile
import com.intellij.rml.dfa.ide.actions.showFunctionCfg
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.TreeSpeedSearch
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBLabel
import com.intellij.ui.treeStructure.Tree
import java.awt.Component
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeCellRenderer

/**
 * True when the key does not start with "<". For example, "foo" gives true and "<init>" gives
 * false.
 */
internal fun isFakeFunction(function: Attribute): Boolean = !function.key.startsWith("<")

internal fun openLocationInEditor(location: Location, project: Project) {
  // Returns without opening anything when no PSI file can be resolved for the location.
  val vf = getPsiFile(location, project)?.virtualFile ?: return
  // The caret is placed at the location's offset1, and the editor opens with focus.
  val ofd = OpenFileDescriptor(project, vf, location.offset1)
  FileEditorManager.getInstance(project).openTextEditor(ofd, true)
}

fun openSummaryInEditor(summary: String, project: Project) {
  // The in-memory file takes the provider's extension and language, and the !! throws if that
  // language is null. An empty summary is replaced by placeholder text.
  val extraSummaryFile = LightVirtualFile("Summaries.${DFADebugProvider.getInstance().fileExtension}", DFADebugProvider.getInstance().language!!,
                                          summary.ifEmpty { "not available" })
  FileEditorManager.getInstance(project).openFile(extraSummaryFile, true)
}

/**
 * Mouse clicks are listened for on mouseListenerComponent, which defaults to the tree, while the
 * key listener always goes on the tree itself.
 */
fun installTree(tree: Tree, mouseListenerComponent: Component = tree) {
  tree.isRootVisible = false
  mouseListenerComponent.addMouseListener(object : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) {
      // Acts on the current selection rather than the clicked point, and returns when the selected
      // user object is not a Node.
      val node = (tree.lastSelectedPathComponent as? DefaultMutableTreeNode)?.userObject as? Node ?: return
      if (e.clickCount == 2) {
        node.clickHandler.invoke()
      }
      // Right click shows a popup with the node details
      if (e.button == MouseEvent.BUTTON3 && (node.details.isNotEmpty() || node is FunctionNode)) {
        val detailsComponent = JPanel(VerticalFlowLayout(0, 0))
        for (details in node.details) {
          if (details.values.isNotEmpty()) {
            detailsComponent.add(JBLabel("<html><b>${details.name}:</b></html>"))
            // Each details group is capped at 10 entries for function nodes and 100 for others;
            // for example, 12 entries on a FunctionNode show 10 lines plus "more...".
            val maxItemsCnt = if (node is FunctionNode) 10 else 100
            for ((key, value) in details.values.take(maxItemsCnt)) {
              // The value is XML-escaped because JBLabel renders this text as HTML.
              detailsComponent.add(JBLabel("<html><i>$key</i>: ${StringUtil.escapeXmlEntities(value)}</html>"))
            }
            if (details.values.size > maxItemsCnt)
              detailsComponent.add(JBLabel("<html><i>more...</html>"))
            // A blank HTML line separates consecutive details groups.
            detailsComponent.add(JBLabel("<html>&nbsp;</html>"))
          }
        }
        if (node is FunctionNode) {
          JButton("Show in editor").apply {
            addActionListener {
              val location = node.function.location
              openLocationInEditor(location, node.project)
            }
            detailsComponent.add(this)
          }
          JButton("Show CFG").apply {
            addActionListener {
              showFunctionCfg(node.function, node.project)
            }
            detailsComponent.add(this)
          }
          if (node.summaryInfo != null) {
            JButton("Show summary").apply {
              addActionListener {
                // Turns each non-empty group into a "// name:" line, one "//  key: value" line per
                // entry and a closing "//", then puts this header before the summary code.
                val comment = node.details
                                .filter { it.values.isNotEmpty() }
                                .joinToString("") { info ->
                                  "// ${info.name}:\n" +
                                    info.values.joinToString("\n") { (a, b) -> "//  $a: $b" } +
                                    "\n" +
                                    "//\n"
                                }
                openSummaryInEditor(comment + node.summaryInfo.code, node.project)
              }
              detailsComponent.add(this)
            }
          }
        }
        // The outer panel adds 10-pixel gaps around the details, and the popup appears at the
        // mouse position.
        JPanel(VerticalFlowLayout(10, 10)).apply {
          add(detailsComponent)
          JBPopupFactory.getInstance().createComponentPopupBuilder(this, null).createPopup().show(RelativePoint(e))
        }
      }
    }
  })
  // Enter runs the same handler as a double-click; the other two key callbacks do nothing.
  tree.addKeyListener(object : KeyListener {
    override fun keyPressed(e: KeyEvent) {
      if (e.keyCode == KeyEvent.VK_ENTER) {
        val node = (tree.lastSelectedPathComponent as? DefaultMutableTreeNode)?.userObject as? Node ?: return
        node.clickHandler.invoke()
      }
    }

    override fun keyReleased(e: KeyEvent) {

    }

    override fun keyTyped(e: KeyEvent) {

    }
  })

  val label = JLabel()
  // One JLabel is shared by all cells and reset on each call, so a value that is not a Node keeps
  // the last icon and text.
  tree.cellRenderer = TreeCellRenderer { _, value, _, _, _, _, _ ->
    val node = (value as? DefaultMutableTreeNode)?.userObject as? Node
    if (node != null) {
      label.icon = node.icon
      label.text = node.toString()
    }
    return@TreeCellRenderer label
  }

  // Creating TreeSpeedSearch installs type-to-search on the tree; the returned object is not kept.
  TreeSpeedSearch(tree)
}
