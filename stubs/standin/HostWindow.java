// Part of the stand-in host for the IDE platform (not the platform): a plain window for one project. Editor tabs
// of the opened files sit on top, the active tool window below, and at the bottom a button per tool window and the
// progress of a background task. Menus: File > Open, the actions of the loaded plugin.xml files, and Code > Show
// Intentions (Alt+Enter), which lists the intentions available at the caret.
package standin;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.util.List;

public final class HostWindow extends JFrame {
  private final Project project;
  private final JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
  private final JLabel status = new JLabel(" ");
  private final JButton cancel = new JButton("Cancel");

  public HostWindow(Project project) {
    super(project.getName());
    this.project = project;
    ApplicationManager.getApplication().setUnitTestMode(false);
    Plugins.load();
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

    JMenuBar menus = new JMenuBar();
    JMenu file = new JMenu("File");
    file.add(item("Open...", this::chooseFile));
    menus.add(file);
    JMenu actions = new JMenu("Actions");
    for (Plugins.Action action : Plugins.actions()) {
      actions.add(item(action.text().isEmpty() ? action.id() : action.text(),
                       () -> action.action().actionPerformed(new AnActionEvent(project))));
    }
    menus.add(actions);
    JMenu code = new JMenu("Code");
    JMenuItem intentions = item("Show Intentions", this::showIntentions);
    intentions.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.ALT_DOWN_MASK));
    code.add(intentions);
    menus.add(code);
    setJMenuBar(menus);

    split.setTopComponent(FileEditorManager.getInstance(project).getComponent());
    split.setBottomComponent(null);
    split.setResizeWeight(0.5);

    JPanel stripe = new JPanel(new FlowLayout(FlowLayout.LEFT));
    for (String id : Plugins.toolWindowIds()) {
      ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow(id);
      JToggleButton button = new JToggleButton(id);
      button.addActionListener(e -> {
        if (toolWindow.isActive()) toolWindow.hide();
        else toolWindow.activate(null);
      });
      toolWindow.addChangeListener(() -> SwingUtilities.invokeLater(() -> showToolWindow(toolWindow, button)));
      stripe.add(button);
    }
    cancel.setEnabled(false);
    JPanel south = new JPanel(new BorderLayout());
    south.add(stripe, BorderLayout.WEST);
    JPanel progress = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    progress.add(status);
    progress.add(cancel);
    south.add(progress, BorderLayout.EAST);

    getContentPane().add(split, BorderLayout.CENTER);
    getContentPane().add(south, BorderLayout.SOUTH);
    setSize(1200, 850);
  }

  /** Opens the file on disk in an editor tab. */
  public void openFile(String path) {
    VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByPath(path);
    if (file == null) throw new IllegalArgumentException("No file " + path);
    FileEditorManager.getInstance(project).openFile(file, true);
  }

  /** Runs the task on a thread of its own with a progress indicator shown in the window, which Cancel cancels. */
  public void runInBackground(String title, Runnable task) {
    ProgressIndicatorBase indicator = new ProgressIndicatorBase();
    indicator.setText(title);
    Timer timer = new Timer(200, e -> status.setText(indicator.getText() + "  " + Math.round(indicator.getFraction() * 100) + "%"));
    timer.start();
    for (var listener : cancel.getActionListeners()) cancel.removeActionListener(listener);
    cancel.addActionListener(e -> indicator.cancel());
    cancel.setEnabled(true);
    new Thread(() -> {
      String outcome = title + ": done";
      try {
        ProgressManager.getInstance().runProcess(task, indicator);
      }
      catch (Throwable e) {
        e.printStackTrace();
        outcome = title + ": " + (indicator.isCanceled() ? "cancelled" : "failed, " + e);
      }
      String text = outcome;
      SwingUtilities.invokeLater(() -> {
        timer.stop();
        cancel.setEnabled(false);
        status.setText(text);
      });
    }, title).start();
  }

  private void showToolWindow(ToolWindow toolWindow, JToggleButton button) {
    button.setIcon(toolWindow.getIcon());
    button.setVisible(toolWindow.isAvailable());
    button.setSelected(toolWindow.isActive());
    if (toolWindow.isActive()) {
      if (split.getBottomComponent() != toolWindow.getComponent()) {
        split.setBottomComponent(toolWindow.getComponent());
        split.validate();
        split.setDividerLocation(0.45);
      }
    }
    else if (split.getBottomComponent() == toolWindow.getComponent()) {
      split.setBottomComponent(null);
    }
  }

  private void chooseFile() {
    JFileChooser chooser = new JFileChooser();
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) openFile(chooser.getSelectedFile().getPath());
  }

  /** A popup at the caret with the intentions available there. */
  private void showIntentions() {
    FileEditor selected = FileEditorManager.getInstance(project).getSelectedEditor();
    if (!(selected instanceof TextEditor)) return;
    Editor editor = ((TextEditor)selected).getEditor();
    PsiFile file = PsiManager.getInstance(project).findFile(selected.getFile());
    List<IntentionAction> available = Plugins.intentions().stream().filter(i -> i.isAvailable(project, editor, file)).toList();
    JPopupMenu popup = new JPopupMenu();
    for (IntentionAction intention : available) {
      popup.add(item(intention.getText(), () -> intention.invoke(project, editor, file)));
    }
    if (available.isEmpty()) popup.add(new JMenuItem("No intentions here")).setEnabled(false);
    JComponent text = editor.getContentComponent();
    Rectangle caret = new Rectangle(0, 0, 1, 1);
    try {
      Rectangle2D view = editor.getContentComponent().modelToView2D(editor.getCaretModel().getOffset());
      if (view != null) caret = view.getBounds();
    }
    catch (javax.swing.text.BadLocationException ignored) {
    }
    popup.show(text, caret.x, caret.y + caret.height);
  }

  private static JMenuItem item(String text, Runnable action) {
    JMenuItem item = new JMenuItem(text);
    item.addActionListener(e -> action.run());
    return item;
  }
}
