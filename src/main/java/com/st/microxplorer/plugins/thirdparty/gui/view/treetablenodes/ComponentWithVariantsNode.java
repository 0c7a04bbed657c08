/*
 * Component row whose selection is a choice among variants. It supplies combo boxes for editing
 * and rendering, and reports the version and dependency status of whichever variant is currently
 * selected.
 */
package com.st.microxplorer.plugins.thirdparty.gui.view.treetablenodes;

import com.st.microxplorer.plugins.thirdparty.gui.controller.ComponentItem;
import com.st.microxplorer.plugins.thirdparty.gui.controller.VariantItem;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetable.ComponentTreeTable;
import com.st.microxplorer.plugins.thirdparty.model.DependencyStatus;

import javax.swing.JComboBox;

public class ComponentWithVariantsNode extends ComponentNode {

    public ComponentWithVariantsNode(final ComponentItem component) {
        super(component);
    }

    /**
     * Get the combo box to show at the given table cell for editing
     * @param treeTable
     */
    public JComboBox<Object> getComboBoxForEditor(final ComponentTreeTable treeTable) {
        final ComponentItem component = (ComponentItem) getUserObject();
        // The editor combo is tied to the tree table, while the renderer combo below is built from
        // the component alone.
        return new VariantComboBox(component, treeTable);
    }

    public JComboBox<Object> getComboBoxForRenderer() {
        return new VariantComboBox(component);
    }

    @Override
    protected DependencyStatus getDependencyStatus() {
        // The first selected variant decides; null means no variant is selected.
        for (final VariantItem item: component.getVariants()) {
            if (item.isSelected()) {
                return item.getDependencyStatus();
            }
        }

        return null;
    }

    public String getVersion() {
        // Same lookup as the dependency status; an empty string stands for no selected variant.
        for (final VariantItem variant: component.getVariants()) {
            if (variant.isSelected()) {
                return variant.getVersion();
            }
        }
        return "";

    }
}
