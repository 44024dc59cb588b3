// Stand-in for the IDE platform (not the platform): the Kotlin UI DSL the panels are built with. Rows stack top to
// bottom (a resizable row takes the spare height); cells sit left to right (a FILL cell takes the spare width).
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBScrollPane
import java.awt.Component
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JToggleButton
import kotlin.reflect.KMutableProperty0

fun panel(init: Panel.() -> Unit): DialogPanel = Panel().apply(init).build()

enum class Align { FILL }

class Panel internal constructor() {
  private val rows = mutableListOf<Row>()

  fun row(init: Row.() -> Unit): Row = Row().apply(init).also { rows.add(it) }

  internal fun build(): DialogPanel {
    val result = DialogPanel(GridBagLayout())
    rows.forEachIndexed { index, row ->
      result.add(row.build(), GridBagConstraints().apply {
        gridy = index
        weightx = 1.0
        weighty = if (row.resizable) 1.0 else 0.0
        fill = if (row.resizable) GridBagConstraints.BOTH else GridBagConstraints.HORIZONTAL
        insets = Insets(2, 4, 2, 4)
      })
    }
    return result
  }
}

class Row internal constructor() {
  private val cells = mutableListOf<Cell<*>>()
  internal var resizable = false

  fun resizableRow(): Row = apply { resizable = true }

  fun button(text: String, actionListener: (ActionEvent) -> Unit): Cell<JButton> =
    cell(JButton(text).apply { addActionListener { actionListener(it) } })

  fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))

  fun <T : JComponent> cell(component: T): Cell<T> = Cell(component, component).also { cells.add(it) }

  /** The component is shown in a scroll pane. */
  fun <T : JComponent> scrollCell(component: T): Cell<T> = Cell(component, JBScrollPane(component)).also { cells.add(it) }

  internal fun build(): JPanel {
    val result = JPanel(GridBagLayout())
    cells.forEachIndexed { index, cell ->
      result.add(cell.view, GridBagConstraints().apply {
        gridx = index
        weightx = if (cell.fill) 1.0 else 0.0
        weighty = 1.0
        fill = if (cell.fill) GridBagConstraints.BOTH else GridBagConstraints.NONE
        anchor = GridBagConstraints.WEST
        insets = Insets(0, 0, 0, 4)
      })
    }
    if (cells.none { it.fill }) result.add(JPanel(), GridBagConstraints().apply { gridx = cells.size; weightx = 1.0 })
    return result
  }
}

class Cell<T : Component> internal constructor(val component: T, internal val view: Component) {
  internal var fill = false

  fun align(align: Align): Cell<T> = apply { fill = align == Align.FILL }
}

/** The check box starts with the property's value and writes every change back to it at once. */
fun <T : JToggleButton> Cell<T>.bindSelected(prop: KMutableProperty0<Boolean>): Cell<T> = apply {
  component.isSelected = prop.get()
  component.addItemListener { prop.set(component.isSelected) }
}
