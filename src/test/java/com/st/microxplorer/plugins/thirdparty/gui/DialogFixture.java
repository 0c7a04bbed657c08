package com.st.microxplorer.plugins.thirdparty.gui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.st.microxplorer.plugins.thirdparty.TestHost;
import com.st.microxplorer.plugins.thirdparty.gui.controller.ComponentItem;
import com.st.microxplorer.plugins.thirdparty.gui.view.ThirdPartyUI;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetable.ComponentTreeTable;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetable.TreeTableColumn;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetablenodes.ComponentNode;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

/**
 * Test helper: the plug-in on the test host with installed test packs, and the dialog's
 * ThirdPartyUI joined to the plug-in's model as ThirdParty.showDialog joins them (no window).
 */
final class DialogFixture {

  static final int SELECTION = TreeTableColumn.SELECTION.ordinal();
  static final int VERSION = TreeTableColumn.VERSION.ordinal();

  static ThirdPartyUI ui;
  static ComponentTreeTable table;

  private DialogFixture() {
  }

  /** Starts the plug-in and installs the packs through task 0. */
  static void start(String... packs) throws Exception {
    // The host folders are set up before the plug-in starts, as it reads them from the start.
    TestHost.setUp();
    TestHost.startPlugin();
    List<String> folders = new ArrayList<>();
    for (String pack : packs) {
      folders.add(TestHost.install(pack));
    }
    TestHost.plugin.getSpecificTask(0, folders);
  }

  /** Starts a project on a Cortex-M4 MCU, then builds the UI on the model. */
  static void openProject() throws Exception {
    TestHost.newProject();
    // Built on the event dispatch thread as Swing requires. The observer is added only after this,
    // so the UI hears changes once it exists.
    ui = edt(() -> new ThirdPartyUI(TestHost.model));
    TestHost.model.addObserver(ui);
    table = ui.getTreeTable();
  }

  /** Runs the action on the event dispatch thread, as the dialog's user does. */
  static <T> T edt(Callable<T> action) throws Exception {
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Throwable> failure = new AtomicReference<>();
    // invokeAndWait would wrap a thrown exception. Catching it here rethrows a checked exception
    // as it is and turns an Error into an AssertionError. It must not be called from the dispatch
    // thread itself.
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(action.call());
      } catch (Throwable t) {
        failure.set(t);
      }
    });
    if (failure.get() instanceof Exception) {
      throw (Exception) failure.get();
    } else if (failure.get() != null) {
      throw new AssertionError(failure.get());
    }
    return result.get();
  }

  /** @return the plain text of each row's tree column */
  static List<String> rowTexts() {
    List<String> texts = new ArrayList<>();
    for (int row = 0; row < table.getRowCount(); row++) {
      texts.add(text(row));
    }
    return texts;
  }

  private static String text(int row) {
    // HTML tags are stripped, so a row shown as "<html><b>Net</b>" compares as "Net".
    return String.valueOf(table.getValueAt(row, TreeTableColumn.ITEM.ordinal())).replaceAll("<[^>]*>", "").trim();
  }

  static int row(String text) {
    for (int row = 0; row < table.getRowCount(); row++) {
      if (text(row).equals(text)) {
        return row;
      }
    }
    throw new AssertionError("no row " + text + " in " + rowTexts());
  }

  static Object node(int row) {
    return table.getPathForRow(row).getLastPathComponent();
  }

  static ComponentItem item(int row) {
    return (ComponentItem) ((ComponentNode) node(row)).getUserObject();
  }

  static Component render(int row, int column) {
    return table.prepareRenderer(table.getCellRenderer(row, column), row, column);
  }

  /** Clicks the check box of a component row. */
  static void click(int row) {
    assertTrue(table.editCellAt(row, SELECTION));
    ((JCheckBox) table.getEditorComponent()).doClick(0);
    assertNull(table.getEditorComponent());
  }

  /** Picks an entry in the combo box editor of a cell. */
  static void pick(int row, int column, Object entry) {
    assertTrue(table.editCellAt(row, column));
    JComboBox<?> combo = (JComboBox<?>) table.getEditorComponent();
    assertNotNull(combo);
    combo.setSelectedItem(entry);
    // Cancelled, so the next edit does not start with an editor still open.
    if (table.isEditing()) {
      // a refused entry leaves the editor open
      table.getCellEditor().cancelCellEditing();
    }
  }
}
