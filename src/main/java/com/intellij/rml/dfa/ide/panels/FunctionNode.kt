/*
 * Builds the tree node for one analysed function from its attribute and optional summary, and
 * opens the function's location in the editor when the node is clicked.
 */
package com.intellij.rml.dfa.ide.panels

import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.summaries.SummaryInfo
import com.intellij.rml.dfa.summaries.isGlobalFunction
import java.io.File

/**
 * Global functions are labelled with only the last path part of their string form and a record
 * icon; functions matching isFakeFunction get a module icon and no details; others show
 * summaryInfo's function info, or nothing when it is null.
 */
class FunctionNode(
    val function: Attribute,
    val project: Project,
    val summaryInfo: SummaryInfo?,
) : Node(
    name = if (function.isGlobalFunction()) File(function.toString()).name else function.toString(),
    icon = if (function.isGlobalFunction()) AllIcons.Nodes.Record else if (isFakeFunction(function)) AllIcons.Actions.GroupByModule else AllIcons.Nodes.Function,
    details = if (isFakeFunction(function)) listOf() else summaryInfo?.functionInfo ?: listOf(),
    clickHandler = { function.location?.let { openLocationInEditor(it, project) } },
)
