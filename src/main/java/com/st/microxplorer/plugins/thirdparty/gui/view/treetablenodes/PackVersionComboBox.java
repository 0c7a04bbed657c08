package com.st.microxplorer.plugins.thirdparty.gui.view.treetablenodes;

import com.st.microxplorer.plugins.thirdparty.gui.controller.PackItem;
import com.st.microxplorer.plugins.thirdparty.gui.view.PackVersionEntry;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetable.ComponentTreeTable;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Version combo box of a pack row, used either as a cell editor, listing every version of the pack,
 * or as a cell renderer, holding the selected version only. Picking another version in the editor
 * switches the pack row to it.
 */
public class PackVersionComboBox extends JComboBox<PackItem> {

    /**
     * Shows each version as a PackVersionEntry, which carries the pack tooltip.
     */
    private static class PackVersionRenderer implements ListCellRenderer<PackItem> {
        @Override
        public Component getListCellRendererComponent(final JList<? extends PackItem> list, final PackItem value,
                final int index, final boolean isSelected, final boolean cellHasFocus) {
            final PackVersionEntry entry = new PackVersionEntry(value);
            // Opaque so the background set below is painted; otherwise the selection highlight
            // would not show.
            entry.setOpaque(true);
            entry.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            return entry;
        }
    }

    /**
     * Create a combobox to act as a cell editor to let the user choose a pack version.
     * @param node the pack row
     * @param table the table whose model is told of the new version
     * @param selected the version shown first
     */
    public PackVersionComboBox(final PackNode node, final ComponentTreeTable table, final PackItem selected) {
        setFocusable(false);
        setRenderer(new PackVersionRenderer());
        for (PackItem version : node.getVersions()) {
            addItem(version);
        }
        setSelectedItem(selected);
        // The listener is added after the initial setSelectedItem, so showing the first version
        // does not report a version change.
        addActionListener(e -> {
            final PackItem picked = (PackItem) getSelectedItem();
            final PackItem current = node.getSelectedPack();
            // The editing stops before the listeners of the model rebuild the table.
            if (table.isEditing()) {
                table.getCellEditor().stopCellEditing();
            }
            // Reference comparison: picking the version already shown, or having no selection,
            // changes nothing. The model gets the current version first, then the picked one.
            if (picked != null && picked != current) {
                table.getComponentTreeTableModel().changePackVersion(current, picked);
            }
        });
    }

    /**
     * Create a combobox to act as a cell renderer to display the selected pack version.
     * @param node the pack row
     * @param selected the version to show
     */
    public PackVersionComboBox(final PackNode node, final PackItem selected) {
        setFocusable(false);
        setRenderer(new PackVersionRenderer());
        // Only the shown version is added, so the renderer never lists the other versions of the
        // node.
        addItem(selected);
    }
}
