/*
 * Extends a SwingX tree table so that the hierarchical ITEM column uses ItemRenderer (HTML text,
 * dependency status icon, highlight), while the SELECTION and VERSION cells get the row's node as
 * their value and are drawn and edited by one shared NodeRenderer and NodeEditor. Edits in those
 * cells go straight to the ComponentTreeTableModel, so the model set with setTreeTableModel must
 * be of that type. The highlighted id set is replaced through setHighlightedIds and read by both
 * renderers and by variantIsHighlighted. Tooltips come from the pack node for pack rows and from
 * the selected item's diagnostic for component rows.
 */
package com.st.microxplorer.plugins.thirdparty.gui.view.treetable;

import com.st.microxplorer.plugins.thirdparty.gui.controller.AbstractItem;
import com.st.microxplorer.plugins.thirdparty.gui.controller.ComponentItem;
import com.st.microxplorer.plugins.thirdparty.gui.controller.VariantItem;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetablenodes.BundleNode;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetablenodes.ComponentNode;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetablenodes.ComponentWithVariantsNode;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetablenodes.ComponentWithoutVariantNode;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetablenodes.PackNode;
import com.st.microxplorer.plugins.thirdparty.model.DependencyStatus;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractCellEditor;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.TreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableNode;

/**
 * Tree table of packs, bundles and components: a check box or a variant combo box selects a
 * component, a version combo box switches a pack version. The rows of the components that solve
 * the selected component's dependencies are highlighted.
 */
public class ComponentTreeTable extends JXTreeTable {

    private static final Logger LOGGER = LogManager.getLogger(ComponentTreeTable.class);

    /**
     * Background of the highlighted rows and variants.
     */
    public static final Color HIGHLIGHT_COLOR = new Color(255, 236, 150);

    /**
     * Ids of components and variants; a component row counts as highlighted if its own id or any
     * of its variants' ids is present.
     */
    private final Set<Long> highlightedIds = new HashSet<>();
    /**
     * One renderer and one editor instance serve every node cell of the table.
     */
    private final NodeRenderer nodeRenderer = new NodeRenderer();
    private final NodeEditor nodeEditor = new NodeEditor();

    /**
     * Icon telling a dependency state: a coloured disc.
     */
    private static class StatusIcon implements Icon {
        private final Color color;

        StatusIcon(final Color color) {
            this.color = color;
        }

        @Override
        public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
            g.setColor(color);
            // An 8 pixel disc inset by one pixel, leaving a one pixel margin inside the 10 by 10
            // icon.
            g.fillOval(x + 1, y + 1, 8, 8);
        }

        @Override
        public int getIconWidth() {
            return 10;
        }

        @Override
        public int getIconHeight() {
            return 10;
        }
    }

    /**
     * getStatusIcon maps the dependency statuses onto these three discs.
     */
    private static final Icon STATUS_OK = new StatusIcon(new Color(0, 160, 0));
    private static final Icon STATUS_WARNING = new StatusIcon(Color.ORANGE);
    private static final Icon STATUS_ERROR = new StatusIcon(Color.RED);

    /**
     * Shows the ITEM text of the node (HTML) with its dependency state icon.
     */
    private class ItemRenderer extends DefaultTreeCellRenderer {
        /**
         * Captured once, so a row that is no longer highlighted gets its normal background back on
         * this reused renderer.
         */
        private final Color defaultBackground = getBackgroundNonSelectionColor();

        @Override
        public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean selected,
                final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {
            // The superclass sets the default text, icon and colours first; the lines below
            // override them.
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            if (value instanceof TreeTableNode) {
                final TreeTableNode node = (TreeTableNode) value;
                setText(String.valueOf(node.getValueAt(TreeTableColumn.ITEM.ordinal())));
                // A pack row's user object is its first version, not the shown one.
                final Object item = node instanceof PackNode ? ((PackNode) node).getSelectedPack() : node.getUserObject();
                Icon icon = null;
                if (item instanceof AbstractItem) {
                    // An item with a null status gets no icon.
                    icon = getStatusIcon(((AbstractItem) item).getDependencyStatus());
                }
                setIcon(icon);
                // Set on every call, because the same renderer paints every row and would
                // otherwise keep the last highlight.
                setBackgroundNonSelectionColor(isHighlighted(node) ? HIGHLIGHT_COLOR : defaultBackground);
            }
            return this;
        }
    }

    /**
     * Renders the SELECTION and VERSION cells, which hold the row's node.
     */
    private class NodeRenderer implements TableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
                final boolean hasFocus, final int row, final int column) {
            // The view column is turned into a model column so the cell kind is still right after
            // columns are moved.
            final TreeTableColumn col = TreeTableColumn.valueOf(convertColumnIndexToModel(column));
            JComponent cell;
            if (col == TreeTableColumn.SELECTION && value instanceof ComponentWithoutVariantNode) {
                final JCheckBox checkBox = ((ComponentWithoutVariantNode) value).getCheckBox();
                // The check box is enabled or greyed out according to whether the model allows
                // editing this cell.
                checkBox.setEnabled(getTreeTableModel().isCellEditable(value, col.ordinal()));
                cell = checkBox;
            } else if (col == TreeTableColumn.SELECTION && value instanceof ComponentWithVariantsNode) {
                cell = ((ComponentWithVariantsNode) value).getComboBoxForRenderer();
            } else if (col == TreeTableColumn.VERSION && value instanceof PackNode) {
                cell = (JComponent) ((PackNode) value).getComboBoxForRenderer();
            } else if (col == TreeTableColumn.VERSION && value instanceof ComponentNode) {
                cell = new JLabel(((ComponentNode) value).getVersion());
            } else if (col == TreeTableColumn.VERSION && value instanceof BundleNode) {
                cell = new JLabel(((BundleNode) value).getVersion());
            } else {
                // Any other value shows its text if it is a string, otherwise a blank cell.
                cell = new JLabel(value instanceof String ? (String) value : "");
            }
            // Opaque so the background set below is painted; the node components are reused, so
            // every branch sets the background again.
            cell.setOpaque(true);
            // Row selection wins over highlighting, which wins over the plain background.
            if (isSelected) {
                cell.setBackground(getSelectionBackground());
            } else if (value instanceof TreeTableNode && isHighlighted((TreeTableNode) value)) {
                cell.setBackground(HIGHLIGHT_COLOR);
            } else {
                cell.setBackground(getBackground());
            }
            return cell;
        }
    }

    /**
     * Edits the SELECTION cell of a component (check box or variant combo box) and the VERSION cell
     * of a pack (version combo box); the change goes to the ComponentTreeTableModel once editing has
     * stopped.
     */
    private class NodeEditor extends AbstractCellEditor implements TableCellEditor {
        @Override
        public Object getCellEditorValue() {
            // No value is returned because the listeners below push the change to the model
            // directly.
            return null;
        }

        @Override
        public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected,
                final int row, final int column) {
            if (value instanceof ComponentWithoutVariantNode) {
                final ComponentWithoutVariantNode node = (ComponentWithoutVariantNode) value;
                final JCheckBox checkBox = node.getCheckBox();
                checkBox.addActionListener(e -> {
                    // The new state is read before editing stops, then handed to the model.
                    final boolean selected = checkBox.isSelected();
                    // Editing is stopped before the model is told, so the table is no longer
                    // editing when the model changes.
                    stopCellEditing();
                    getComponentTreeTableModel().checkboxSetValueAt(selected, node);
                });
                return checkBox;
            } else if (value instanceof ComponentWithVariantsNode) {
                final ComponentWithVariantsNode node = (ComponentWithVariantsNode) value;
                final JComboBox<Object> combo = node.getComboBoxForEditor(ComponentTreeTable.this);
                // The item chosen when editing began, compared by reference below.
                final Object previous = combo.getSelectedItem();
                combo.addActionListener(e -> {
                    final Object selected = combo.getSelectedItem();
                    stopCellEditing();
                    // Picking the already selected item sends nothing. Example: A selected, B
                    // chosen gives comboSetValueAt(B, A, node).
                    if (selected != previous) {
                        getComponentTreeTableModel().comboSetValueAt(selected, previous, node);
                    }
                });
                return combo;
            } else if (value instanceof PackNode) {
                // The version combo box itself stops the editing and tells the model.
                return ((PackNode) value).getComboBoxForEditor(ComponentTreeTable.this);
            }
            // Any other node gets an empty label as editor and a warning.
            LOGGER.warn("No editor for " + value);
            return new JLabel();
        }
    }

    /**
     * Creates an empty table; the content comes with setTreeTableModel.
     */
    public ComponentTreeTable() {
        // The root is hidden, so the top rows are its children, each with an expand handle.
        setRootVisible(false);
        setShowsRootHandles(true);
        setTreeCellRenderer(new ItemRenderer());
        setRowHeight(22);
    }

    @Override
    public void setTreeTableModel(final TreeTableModel treeModel) {
        // Editing is cancelled before the model is replaced, so no editor stays bound to a node of
        // the old model.
        if (isEditing()) {
            getCellEditor().cancelCellEditing();
        }
        super.setTreeTableModel(treeModel);
        // Guards against a model with too few columns to have an ITEM column.
        if (getColumnCount() > TreeTableColumn.ITEM.ordinal()) {
            getColumnModel().getColumn(TreeTableColumn.ITEM.ordinal()).setPreferredWidth(350);
        }
    }

    /**
     * @return the model, which the ThirdPartyUI sets
     */
    public ComponentTreeTableModel getComponentTreeTableModel() {
        // Throws a ClassCastException if a model of another type was set.
        return (ComponentTreeTableModel) getTreeTableModel();
    }

    @Override
    public TableCellRenderer getCellRenderer(final int row, final int column) {
        // The hierarchical column keeps the tree renderer; only SELECTION and VERSION get the node
        // renderer.
        if (!isHierarchical(column) && isNodeColumn(column)) {
            return nodeRenderer;
        }
        return super.getCellRenderer(row, column);
    }

    @Override
    public TableCellEditor getCellEditor(final int row, final int column) {
        if (!isHierarchical(column) && isNodeColumn(column)) {
            return nodeEditor;
        }
        return super.getCellEditor(row, column);
    }

    /**
     * Pack rows show the pack status of the version cell; selected component rows show their
     * dependency diagnostic.
     */
    @Override
    public String getToolTipText(final MouseEvent event) {
        final int row = rowAtPoint(event.getPoint());
        final int column = columnAtPoint(event.getPoint());
        // A point outside every row or column gives -1 there, and then no tooltip.
        if (row >= 0 && column >= 0) {
            final TreePath path = getPathForRow(row);
            final Object node = path == null ? null : path.getLastPathComponent();
            if (node instanceof PackNode) {
                // The pack node receives the model column index, so it can pick the tooltip for
                // that column.
                return ((PackNode) node).getTooltipAt(convertColumnIndexToModel(column));
            } else if (node instanceof ComponentNode) {
                final AbstractItem selected = getSelectedItem((ComponentItem) ((ComponentNode) node).getUserObject());
                // Component rows with nothing selected show no tooltip.
                if (selected != null) {
                    return selected.getComponent().getDiagnostic();
                }
            }
        }
        return null;
    }

    /**
     * Tells whether a variant is one of the highlighted components.
     */
    public boolean variantIsHighlighted(final VariantItem variant) {
        return highlightedIds.contains(variant.getId());
    }

    /**
     * Sets the ids of the components to highlight and repaints.
     */
    public void setHighlightedIds(final Set<Long> ids) {
        // The ids are copied into this table's own set, so later changes to the caller's set do
        // not affect highlighting.
        highlightedIds.clear();
        highlightedIds.addAll(ids);
        repaint();
    }

    /**
     * The selected component or variant of a component row, null when none is selected.
     */
    public static AbstractItem getSelectedItem(final ComponentItem component) {
        // Without variants the component itself stands for the selection; with variants, the first
        // selected variant in list order is returned.
        if (component.getVariants().isEmpty()) {
            return component.isSelected() ? component : null;
        }
        for (VariantItem variant : component.getVariants()) {
            if (variant.isSelected()) {
                return variant;
            }
        }
        return null;
    }

    private boolean isNodeColumn(final int column) {
        final TreeTableColumn col = TreeTableColumn.valueOf(convertColumnIndexToModel(column));
        return col == TreeTableColumn.SELECTION || col == TreeTableColumn.VERSION;
    }

    private boolean isHighlighted(final TreeTableNode node) {
        // Shortcut: with nothing highlighted, or on a pack or bundle row, no ids need checking.
        if (highlightedIds.isEmpty() || !(node instanceof ComponentNode)) {
            return false;
        }
        final ComponentItem component = (ComponentItem) node.getUserObject();
        if (highlightedIds.contains(component.getId())) {
            return true;
        }
        for (VariantItem variant : component.getVariants()) {
            if (highlightedIds.contains(variant.getId())) {
                return true;
            }
        }
        return false;
    }

    private static Icon getStatusIcon(final DependencyStatus status) {
        if (status == null) {
            return null;
        }
        // Example: OK_WITH_EXTERNAL gives the orange disc and PERIPHERAL_INCOMPATIBLE the red one;
        // any status not listed gives no icon.
        switch (status) {
            case OK:
            case MCU_COMPATIBLE:
                return STATUS_OK;
            case OK_WITH_INTERNAL:
            case OK_WITH_EXTERNAL:
            case OK_WITH_INTERNAL_OR_EXTERNAL:
                return STATUS_WARNING;
            case KO:
            case MCU_INCOMPATIBLE:
            case PERIPHERAL_INCOMPATIBLE:
                return STATUS_ERROR;
            default:
                return null;
        }
    }
}
