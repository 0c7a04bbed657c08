/*
 * Adapts the controller's item tree to a SwingX tree table: create builds a root whose children
 * are one PackNode per pack global name, and the model hands column metadata and cell values to
 * the nodes. Only the version cell of pack rows and the selection cell of component rows can be
 * edited. User edits arrive through changePackVersion, checkboxSetValueAt and comboSetValueAt.
 * Apart from recording the chosen pack version in ThirdPartyUI, these do not change the nodes;
 * they pass each change on to the registered listeners. The listener list is the one given to
 * create and is read on every notification.
 */
package com.st.microxplorer.plugins.thirdparty.gui.view.treetable;

import com.st.microxplorer.plugins.thirdparty.gui.controller.ComponentItem;
import com.st.microxplorer.plugins.thirdparty.gui.controller.FilterController;
import com.st.microxplorer.plugins.thirdparty.gui.controller.ItemTree;
import com.st.microxplorer.plugins.thirdparty.gui.controller.PackItem;
import com.st.microxplorer.plugins.thirdparty.gui.controller.VariantItem;
import com.st.microxplorer.plugins.thirdparty.gui.view.ThirdPartyUI;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetablenodes.ComponentNode;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetablenodes.ComponentWithVariantsNode;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetablenodes.ComponentWithoutVariantNode;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetablenodes.PackNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;

/**
 * TreeTableModel for the component table
 *
 */
public class ComponentTreeTableModel extends DefaultTreeTableModel {

    private static final Logger LOGGER = Logger.getLogger(ComponentTreeTableModel.class.getName());

    /**
     * Starts true and is only overwritten by create from the item tree, so a model built without a
     * controller reports itself empty.
     */
    private boolean isEmpty = true;
    /**
     * Holds the list instance passed to create rather than a copy, so listeners added to that list
     * later are notified too.
     */
    private final List<ComponentTreeTableListener> listeners;

    /**
     * Creates a new component tree table model.
     */
    private ComponentTreeTableModel(final DefaultMutableTreeTableNode itemTree, final List<ComponentTreeTableListener> listeners) {
        // The root is null when create gets no controller.
        super(itemTree);
        this.listeners = listeners;
    }

    /**
     * One column per TreeTableColumn constant; every node class in this tree reports the same
     * count.
     */
    public int getColumnCount() {
        return TreeTableColumn.values().length;
    }

    @Override
    public String getColumnName(final int columnIndex) {
        return TreeTableColumn.valueOf(columnIndex).getName();
    }

    @Override
    public Class<?> getColumnClass(final int columnIndex) {
        return TreeTableColumn.valueOf(columnIndex).getType();
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    @Override
    public boolean isCellEditable(final Object node, final int columnIndex) {
        // Read-only by default; only the two cases below can make a cell editable.
        boolean isEditable = false;
        final TreeTableColumn column = TreeTableColumn.valueOf(columnIndex);
        // A pack's version can be switched only when the shown version has no selected components
        // and there is another version to pick. For example, two versions with nothing selected
        // gives true.
        if (node instanceof PackNode && column == TreeTableColumn.VERSION) {
            final PackNode packNode = (PackNode) node;
            final PackItem packItem = packNode.getSelectedPack();
            isEditable = !packItem.hasSelectedComponents() && packNode.getVersions().size() > 1;
            LOGGER.debug(packItem.getPackFullName()+"="+isEditable);
        } else if (node instanceof ComponentNode) {
            final ComponentNode componentNode = (ComponentNode) node;
            final ComponentItem component = (ComponentItem) componentNode.getUserObject();

            // Components are selectable only once their pack is downloaded. A component with
            // variants is then always editable so a variant can be chosen, and one without
            // variants follows its enabled flag.
            if (column == TreeTableColumn.SELECTION) {
                if (component.packIsDownloaded()) {
                    final List<VariantItem> variants = component.getVariants();
                    if (variants.isEmpty()) {
                        isEditable = component.isEnabled();
                    }
                    else {
                        isEditable = true;
                    }
                    LOGGER.debug(component.toString()+"="+isEditable);
                }
            }
        }

        return isEditable;
    }

    @Override
    public boolean isLeaf(final Object node) {
        // Pack and bundle rows stay expandable even with no children; only component rows are
        // leaves.
        return node instanceof ComponentNode;
    }

    @Override
    public Object getValueAt(final Object node, final int columnIndex) {
        // Delegates to the node's own per-column value; any other object shows as an empty string.
        if (node instanceof AbstractMutableTreeTableNode) {
            return ((AbstractMutableTreeTableNode) node).getValueAt(columnIndex);
        } else {
            return "";
        }
    }

    public void changePackVersion(final PackItem oldVersion, final PackItem newVersion) {

        final String globalPackName = newVersion.getPackGlobalName();
        // Records the chosen version under the pack's global name, which PackNode.addPackVersion
        // reads to preselect that version when nodes for the pack are built again.
        ThirdPartyUI.setSelectedPackVersion(globalPackName, newVersion.getPackVersion());

        for (ComponentTreeTableListener listener:listeners) {
            // Listeners receive the new version first and the old one second, the reverse of this
            // method's parameter order.
            listener.changePackVersion(newVersion, oldVersion);
        }
    }

    /**
     * Set the new selection value at a specific cell without variant
     * @param newValue
     * @param node
     */
    public void checkboxSetValueAt(final boolean newValue, final ComponentWithoutVariantNode node) {

        // Only the component id and the checkbox state are passed on; the node itself is not
        // changed here.
        ComponentItem component = (ComponentItem) node.getUserObject();
        changeComponentState(component.getId(), newValue);
    }

    /**
     * Set the new selection value at a specific cell with variants
     * @param newSelection
     * @param previousSelection
     * @param node
     */
    public void comboSetValueAt(final Object newSelection, final Object previousSelection, final ComponentWithVariantsNode node) {
        LOGGER.debug("NEW SELECTION: " + newSelection + " -- NODE: " + node);

        // The previous variant is deselected before the new one is selected, so listeners get the
        // false for the old id ahead of the true for the new id. A value that is not a
        // VariantItem, such as null, is skipped on either side.
        if (previousSelection instanceof VariantItem) {
            final VariantItem item = (VariantItem) previousSelection;
            changeComponentState(item.getId(), false);
        } else {
            LOGGER.debug("Nothing to unselect");
        }

        if (newSelection instanceof VariantItem) {
            final VariantItem item = (VariantItem) newSelection;
            changeComponentState(item.getId(), true);
        } else {
            LOGGER.debug("Nothing to select");
        }
    }

    /**
     * Sends one id/state change to every listener in list order.
     */
    private void changeComponentState(final Long id, final boolean newState) {
        for (ComponentTreeTableListener listener:listeners) {
            listener.changeComponentState(id, newState);
        }
    }

    public static ComponentTreeTableModel create(final FilterController controller, final List<ComponentTreeTableListener> listeners) {
        ComponentTreeTableModel model;
        // Without a controller the model has no root and stays empty. Otherwise the root is built
        // from the controller's item tree and isEmpty copies the tree's own flag.
        if (controller == null) {
            model = new ComponentTreeTableModel(null, listeners);
        }
        else {
            final ItemTree tree = controller.getItemTree();
            model = new ComponentTreeTableModel(createTree(tree), listeners);
            model.isEmpty = tree.isEmpty();
            LOGGER.debug("Model contains "+tree.getPackCount()+" packs");
        }
        return model;
    }

    private static DefaultMutableTreeTableNode createTree(final ItemTree tree) {
        final DefaultMutableTreeTableNode root = new DefaultMutableTreeTableNode();

        // Maps each pack global name to its node so every version of one pack lands on a single
        // row.
        final Map<String, PackNode> nodes = new HashMap<>();

        // A null tree gives a root with no children.
        if (tree != null) {
            PackNode packNode;
            for (PackItem item:tree.getPacks()) {
                final String packGlobalName = item.getPackGlobalName();
                // Example: packs A 1.0, B 2.0 and A 1.1, in that order, give two root rows. A
                // holds versions 1.0 and 1.1 and comes before B, because row order follows first
                // appearance.
                if (nodes.containsKey(packGlobalName)) {
                    nodes.get(packGlobalName).addPackVersion(item);
                }
                else {
                    packNode = new PackNode(item);
                    nodes.put(packGlobalName, packNode);
                    root.add(packNode);
                }
            }
        }

        return root;

    }
}
