/*
 * Component row without variants, selected through a plain checkbox; version and dependency status
 * come straight from the component.
 */
package com.st.microxplorer.plugins.thirdparty.gui.view.treetablenodes;

import com.st.microxplorer.plugins.thirdparty.gui.controller.ComponentItem;
import com.st.microxplorer.plugins.thirdparty.model.DependencyStatus;

import javax.swing.JCheckBox;

public class ComponentWithoutVariantNode extends ComponentNode {

    public ComponentWithoutVariantNode(final ComponentItem component) {
        super(component);
    }

    /**
     * Get the checkbox to show at the given table cell for editing
     */
    public JCheckBox getCheckBox() {

        final ComponentItem component = (ComponentItem) getUserObject();

        // Creates a new checkbox on each call, set from the component's current selected state; no
        // listener is attached to it here.
        final JCheckBox checkbox = new JCheckBox();
        checkbox.setSelected(component.isSelected());
        return checkbox;
    }

    protected DependencyStatus getDependencyStatus() {
        return component.getDependencyStatus();
    }

    public String getVersion() {
        return component.getVersion();
    }
}
