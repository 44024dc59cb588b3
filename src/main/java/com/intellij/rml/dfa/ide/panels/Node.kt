/*
 * Base tree node holding a label, optional icon, detail entries and a click action; toString
 * yields the label.
 */
package com.intellij.rml.dfa.ide.panels

import com.intellij.rml.dfa.utils.MetaInfo
import javax.swing.Icon

open class Node(
    val name: String,
    val icon: Icon?,
    val details: List<MetaInfo> = listOf(),
    val clickHandler: () -> Unit = { },
) {
    override fun toString() = name
}
