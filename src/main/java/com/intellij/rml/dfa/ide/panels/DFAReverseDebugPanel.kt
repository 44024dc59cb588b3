/*
 * Shows a Swing tree of output tuples for each analysed function and expands any tuple, on demand,
 * into the reverse-debugging step that produced it. While a refresh is scheduled, listener
 * callbacks collect runtime variable managers per script and instance providers per function.
 * outputTuples then adds one function node per function, with an expandable tuple node under it
 * for each tuple. Expanding a node whose only child is the placeholder calls reverseDebug with the
 * collected maps and builds the step's nodes in its place. scheduleRefresh clears the state and
 * disables the button, finish enables it again, and isOutdated compares the project timestamp
 * stored during the refresh.
 */
package com.intellij.rml.dfa.ide.panels

import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.rml.dfa.RMLInstancesProvider
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.devtools.DFADebugModelListener
import com.intellij.rml.dfa.devtools.RelationWithOrigin
import com.intellij.rml.dfa.ide.DFADebugProvider
import com.intellij.rml.dfa.ide.DFA_TOOLWINDOW_ID
import com.intellij.rml.dfa.ide.getModificationTimestamp
import com.intellij.rml.dfa.ide.getPanel
import com.intellij.rml.dfa.scripts.Script
import com.intellij.rml.dfa.scripts.rml.DebugStepAttributeInput
import com.intellij.rml.dfa.scripts.rml.DebugStepFailedInput
import com.intellij.rml.dfa.scripts.rml.DebugStepNegationInput
import com.intellij.rml.dfa.scripts.rml.DebugStepTupleInput
import com.intellij.rml.dfa.scripts.rml.RMLScriptDSL
import com.intellij.rml.dfa.scripts.rml.RuntimeVariablesManager
import com.intellij.rml.dfa.scripts.rml.ast.StmtRelAssign
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation
import com.intellij.rml.dfa.scripts.rml.reverseDebug
import com.intellij.rml.dfa.summaries.SummaryInfo
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.containers.MultiMap
import javax.swing.JButton
import javax.swing.SwingUtilities
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeWillExpandListener
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeNode
import javax.swing.tree.TreePath

class DFAReverseDebugPanel(val project: Project) : DFAPanelBase(), DFADebugModelListener {
    private val rootNode = DefaultMutableTreeNode("Root")
    private val treeModel = DefaultTreeModel(rootNode)
    val tree = Tree(treeModel)
    // Placeholder child; expanding its parent runs reverse debugging for the parent tuple
    private val lazyNodeName = "lazy"

    /**
     * Filled only by the script listener while a refresh is scheduled, under the map's own lock,
     * and handed to every reverseDebug call.
     */
    private val runtimeManagers: MultiMap<Script, RuntimeVariablesManager> = MultiMap()
    /**
     * Keyed by function; a non-empty map is what lets addTuple add nodes, and its keys are what
     * getFunctions returns.
     */
    private val providers: MultiMap<Attribute, RMLInstancesProvider> = MultiMap()
    /**
     * Latest non-null summary per function from rowAdded, passed into each FunctionNode that
     * getFunctionNode builds.
     */
    private val summaryInfos: MutableMap<Attribute, SummaryInfo> = mutableMapOf()
    /**
     * Set when output tuples arrive during a refresh and reset to null by clear.
     */
    private var timestamp: Long? = null

    /**
     * True from scheduleRefresh until finish; while false, the listener callbacks record nothing.
     */
    private var refreshScheduled = false

    // Declared before init, which assigns it; an initializer after init would wipe the button.
    var refreshButton: JButton? = null

    /**
     * Holds the step input that reverseDebug reads (tuple and signature) and the tuple/statement
     * pairs already processed on this branch, which are handed back on expansion; visitor inputs
     * get the variable icon.
     */
    private inner class TupleNode(
        val input: DebugStepTupleInput,
        val processed: Set<Pair<DFATuple, StmtRelAssign>>
    ) : Node(input.text, if (input.isVisitor) AllIcons.Nodes.Variable else AllIcons.Nodes.Record) {
        /**
         * Wraps a bare tuple with three false flags, a null argument and an empty processed set;
         * used for output tuples and for addTuple.
         */
        constructor(tuple: DFATuple) : this(
            DebugStepTupleInput(
                false,
                false,
                tuple,
                null,
                false
            ), emptySet()
        )
    }

    override fun preferredFocusedComponent(): Tree = tree

    init {
        installTree(tree)

        // Runs before the expansion is shown, so the children built here are visible when the node
        // opens.
        tree.addTreeWillExpandListener(object : TreeWillExpandListener {
            override fun treeWillExpand(event: TreeExpansionEvent) {
                val lastComponent = event.path.lastPathComponent
                // Only a node whose single child is the placeholder is filled; the placeholder is
                // removed first, so a later expansion finds real children and reverseDebug is not
                // run again for that node.
                if (lastComponent is DefaultMutableTreeNode && treeModel.getChildCount(lastComponent) == 1) {
                    val child = treeModel.getChild(lastComponent, 0) as? DefaultMutableTreeNode
                    if (child?.userObject == lazyNodeName) {
                        lastComponent.remove(0)
                        // Placeholders are only ever added under TupleNode nodes, so this cast
                        // holds for any node that reaches here.
                        val tupleNode = lastComponent.userObject as TupleNode
                        // When this returns null, a single "failed" leaf takes the placeholder's
                        // place.
                        reverseDebug(
                            tupleNode.input.tuple,
                            tupleNode.input.signature,
                            tupleNode.processed,
                            providers,
                            runtimeManagers
                        )?.also { root ->
                            var node: DefaultMutableTreeNode = lastComponent
                            // If the first input switched to another function, a node for that
                            // function is inserted and the step is nested under it, so the tree
                            // shows the jump.
                            root.inputs.firstOrNull()?.let { firstInput ->
                                if (firstInput is DebugStepTupleInput && firstInput.functionWasChanged) {
                                    firstInput.tuple.function?.let { newFunction ->
                                        val functionNode = getFunctionNode(newFunction)
                                        lastComponent.add(functionNode)
                                        node = functionNode
                                    }
                                }
                            }
                            val scriptNode = DefaultMutableTreeNode(Node(root.text, AllIcons.Actions.TraceOver))
                            node.add(scriptNode)
                            root.inputs.forEach { rootInput ->
                                if (rootInput is DebugStepTupleInput) {
                                    val inputNode = DefaultMutableTreeNode(TupleNode(rootInput, root.processed))
                                    scriptNode.add(inputNode)
                                    // Visitor and negation inputs get no placeholder and stay
                                    // leaves; the others can be expanded further and carry this
                                    // step's processed set.
                                    if (!rootInput.isVisitor && !rootInput.isNegation) {
                                        inputNode.add(DefaultMutableTreeNode(lazyNodeName))
                                    }
                                } else {
                                    // Non-tuple inputs become leaves with one icon per kind; any
                                    // other kind throws.
                                    val icon = when (rootInput) {
                                        is DebugStepAttributeInput -> AllIcons.Vcs.Equal
                                        is DebugStepNegationInput -> AllIcons.Actions.TraceOver
                                        is DebugStepFailedInput -> AllIcons.RunConfigurations.TestError
                                        else -> throw IllegalStateException()
                                    }
                                    val inputNode = DefaultMutableTreeNode(Node(rootInput.text, icon))
                                    scriptNode.add(inputNode)
                                }
                            }
                        } ?: lastComponent.add(DefaultMutableTreeNode(Node("failed", AllIcons.RunConfigurations.TestError)))
                        // Rebuilding the model would collapse the tree, so updateTree keeps the
                        // expansion and selection.
                        updateTree()
                    }
                }
            }

            // Collapsing keeps the built children, so expanding again shows them without another
            // reverseDebug call.
            override fun treeWillCollapse(event: TreeExpansionEvent?) {
            }

        })

        add(panel {
            row { refreshButton = button("Schedule refresh") { scheduleRefresh() }.component }
            row { scrollCell(tree).align(Align.FILL) }.resizableRow()
        })
    }

    /**
     * The flag is set before clearing so that the callbacks of the next analysis run fill the
     * emptied panel; the button stays disabled until finish.
     */
    fun scheduleRefresh() {
        refreshScheduled = true
        refreshButton!!.isEnabled = false
        clear()
    }

    fun getFunctions(): Set<Attribute> = providers.keySet()

    /**
     * nodeStructureChanged collapses the whole tree, so expanded nodes are recorded before it and
     * expanded again after it; the selection is restored by row index, and only when exactly one
     * row was selected.
     */
    private fun updateTree() {
        val selectedRow = tree.selectionRows?.takeIf { it.size == 1 }?.get(0)
        val expandedNodes = mutableSetOf<TreeNode>()
        getExpandedNodes(rootNode, listOf(rootNode), expandedNodes)
        treeModel.nodeStructureChanged(rootNode)
        setExpandedNodes(rootNode, listOf(rootNode), expandedNodes)

        selectedRow?.let { tree.selectionRows = intArrayOf(it) }
    }

    /**
     * Walks depth-first, carrying the path from the root so that each node can be tested as a
     * TreePath.
     */
    private fun getExpandedNodes(node: TreeNode, path: List<TreeNode>, set: MutableSet<TreeNode>) {
        if (tree.isExpanded(TreePath(path.toTypedArray()))) {
            set.add(node)
        }
        node.children().asIterator().forEachRemaining { child ->
            getExpandedNodes(child, path + child, set)
        }
    }

    /**
     * Parents are handled before their children, so a child's path is already visible when its row
     * is looked up and expanded.
     */
    private fun setExpandedNodes(node: TreeNode, path: List<TreeNode>, set: MutableSet<TreeNode>) {
        if (node in set) {
            tree.expandRow(tree.getRowForPath(TreePath(path.toTypedArray())))
        }
        node.children().asIterator().forEachRemaining { child ->
            setExpandedNodes(child, path + child, set)
        }
    }

    /**
     * Drops every collected provider, manager and summary, and every node, so nothing from an
     * earlier run is kept.
     */
    fun clear() {
        providers.clear()
        runtimeManagers.clear()
        summaryInfos.clear()
        rootNode.removeAllChildren()
        treeModel.nodeStructureChanged(rootNode)
        timestamp = null
    }

    /**
     * Replaces any existing listeners on each DSL script with one that stores the finished
     * manager, but only while a refresh is scheduled.
     */
    override fun modelCreated(scripts: List<Script>) {
        scripts.forEach { script ->
            if (script is RMLScriptDSL) {
                script.listeners.clear()
                script.listeners.add(object : RMLScriptDSL.Listener {
                    override fun finished(manager: RuntimeVariablesManager) {
                        if (refreshScheduled) {
                            synchronized(runtimeManagers) {
                                runtimeManagers.putValue(script, manager)
                            }
                        }
                    }

                })
            }
        }
    }

    /**
     * A null summary leaves the function's earlier entry in place.
     */
    override fun rowAdded(function: Attribute, list: List<RelationWithOrigin>, summaryInfo: SummaryInfo?) {
        summaryInfo?.let { summaryInfos[function] = it }
    }

    /**
     * Each relation name is looked up in the provider's repository; missing relations add nothing,
     * and each attribute row becomes a tuple tagged with the function.
     */
    private fun getTuples(
        provider: RMLInstancesProvider,
        relations: List<RmlRelation>,
        function: Attribute
    ) = relations.flatMap { relation ->
        provider.relationsRepository.getRelationOrNull(relation.name)?.getAttributes(provider.symbolTable)
            ?.map { DFATuple(relation.name, function, it.toList()) }.orEmpty()
    }

    /**
     * The provider is recorded even when there are no tuples, but a function node is only added
     * when at least one tuple exists.
     */
    override fun outputTuples(function: Attribute, provider: RMLInstancesProvider) {
        val tuples = getTuples(provider, DFADebugProvider.getInstance().outputRelations, function)
        if (refreshScheduled) {
            timestamp = getModificationTimestamp(project)

            synchronized(providers) {
                providers.putValue(function, provider)
            }

            if (!tuples.isNullOrEmpty()) {
                val functionNode = getFunctionNode(function)

                tuples.forEach { t ->
                    val node = DefaultMutableTreeNode(TupleNode(t))
                    // Each output tuple starts with a placeholder child, so it shows as expandable
                    // before reverseDebug has been run.
                    node.add(DefaultMutableTreeNode(lazyNodeName))
                    functionNode.add(node)
                }

                // The function's nodes are built here; attaching them to the tree, the model
                // notification and re-expansion are deferred to the Swing event thread.
                SwingUtilities.invokeLater {
                    rootNode.add(functionNode)
                    updateTree()
                }
            }
        }
    }

    private fun getFunctionNode(function: Attribute) =
        DefaultMutableTreeNode(FunctionNode(function, project, summaryInfos[function]))

    /**
     * True whenever the stored timestamp differs from the project's current one, including after
     * clear has set it to null.
     */
    fun isOutdated() = timestamp != getModificationTimestamp(project)

    /**
     * Ignored until a refresh has collected providers; the new node is appended last under the
     * root and starts collapsed, so the last row is the node just added.
     */
    fun addTuple(tuple: DFATuple) {
        if (!providers.isEmpty()) {
            val node = DefaultMutableTreeNode(TupleNode(tuple))
            node.add(DefaultMutableTreeNode(lazyNodeName))
            rootNode.add(node)
            updateTree()
            tree.selectionRows = intArrayOf(tree.rowCount - 1)
        }
    }

    /**
     * Stops the callbacks from recording and lets the user schedule another refresh.
     */
    override fun finish() {
        refreshScheduled = false
        refreshButton!!.isEnabled = true
    }

    companion object {
        fun getInstance(project: Project) = getPanel(project, DFA_TOOLWINDOW_ID, DFAReverseDebugPanel::class)
    }
}
