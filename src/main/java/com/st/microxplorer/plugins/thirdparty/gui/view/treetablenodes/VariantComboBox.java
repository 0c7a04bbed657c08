package com.st.microxplorer.plugins.thirdparty.gui.view.treetablenodes;

import com.st.microxplorer.customgui.STGraphicChart;
import com.st.microxplorer.plugins.thirdparty.gui.controller.AbstractItem;
import com.st.microxplorer.plugins.thirdparty.gui.controller.ComponentItem;
import com.st.microxplorer.plugins.thirdparty.gui.controller.VariantItem;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetable.ComponentTreeTable;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Variant combobox used either as a cell renderer or as a custom cell editor.<br>
 * When selecting an item, it may be disabled if another component is selected and
 * generates a conflict with this item.
 */
public class VariantComboBox extends JComboBox<Object> {

    //The comboBox displays this text if no variant is selected
    private static final String NOT_SELECTED = "Not selected";

    /**
     * Custom rendering for VariantComboBox.<br>
     * Used to highlight the variant for a given component and to grey out variants
     * that are disabled because of a conflit with another item.
     */
    private class VariantComboBoxRenderer extends JLabel implements ListCellRenderer<Object> {

        //Default renderer for ComboBox, to keep its appearance
        private transient ListCellRenderer defaultRenderer;
        private final ComponentTreeTable treeTable;

        public VariantComboBoxRenderer(ListCellRenderer defaultRenderer, ComponentTreeTable treeTable){
            this.defaultRenderer = defaultRenderer;
            this.treeTable = treeTable;
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends Object> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The default renderer keeps the normal look and colors; this renderer only overrides
            // foreground, background and tooltip on top of it.
            Component c = defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            list.setToolTipText(null);
            if (value instanceof VariantItem) {
                VariantItem variant = (VariantItem)value;
                //Grey out element if disabled
                if (!variant.isEnabled()) {
                    // Only deniers that are currently selected are listed, since unselected
                    // deniers do not disable this variant.
                    StringBuilder tooltipText=new StringBuilder("<html><body>This component is disabled because the following are selected:<br/>");
                    for (AbstractItem denier : variant.getDeniers()) {
                        if (denier.isSelected()) {
                            addDenierToTooltip(tooltipText, denier);
                        }
                    }
                    tooltipText.append("</body></html>");
                    // The tooltip is set on the whole list, not on the cell; each rendered entry
                    // clears it first, so only a disabled variant shows it.
                    list.setToolTipText(tooltipText.toString());
                    c.setForeground(STGraphicChart.VeryLightGray.getColor());
                }

                // Highlight is applied after greying out, so a disabled variant can be both grey
                // and highlighted.
                if(treeTable.variantIsHighlighted(variant)){
                    c.setBackground(ComponentTreeTable.HIGHLIGHT_COLOR);
                }
            }
            return c;
        }
    }

    /**
     * Create a combobox to act as a cell editor to let the user choose a variant.
     * @param component the component containing the list of variants
     * @param treeTable Component TreeTable linked to this editor
     */
    public VariantComboBox(ComponentItem component, ComponentTreeTable treeTable) {
        buildForEditor(component, treeTable);
    }

    /**
     * Create a combobox to act as a cell renderer to display a variant.
     * @param component the component containing the list of variants
     */
    public VariantComboBox(ComponentItem component) {
        buildForRenderer(component);
    }

    /**
     * Draw the current selection for this combobox.<br>
     * Triggers the display and coloring of disabled variants
     */
    @Override
    public void setSelectedItem(Object o){
        // Routed through the same check as setSelectedIndex so a disabled variant can never become
        // the selection, whichever setter is used.
        selectItemIfPossible(o);
    }

    /**
     * Draw the current selection for this combobox.<br>
     * Triggers the display and coloring of disabled variants
     */
    @Override
    public void setSelectedIndex(int index) {
        selectItemIfPossible(getModel().getElementAt(index));
    }


    private void buildForEditor(ComponentItem component, ComponentTreeTable treeTable){
        // The renderer wraps the current default renderer, so it must be installed before any
        // other renderer change.
        setRenderer(new VariantComboBoxRenderer(getRenderer(), treeTable));

        setFocusable(false);

        //Get the list of candidates
        List<Object> variants = new ArrayList<>(component.getVariants());
        // The placeholder goes at index 0 so that index 0 always means no variant is chosen.
        variants.add(0, NOT_SELECTED);
        Object[] variantList = new Object[variants.size()];
        ComboBoxModel<Object> model = new DefaultComboBoxModel<>(variants.toArray(variantList));
        setModel(model);

        //Default item : first item, but then overriden by currently selected item if it exists
        setSelectedIndex(0);
        // Only the first selected variant wins; if it is disabled, selectItemIfPossible refuses it
        // and the placeholder stays selected.
        for (VariantItem variant : component.getVariants()) {
            if (variant.isSelected()) {
                setSelectedItem(variant);
                break;
            }
        }
    }

    /**
     * Renderer mode holds a single text item only, so no variant objects, renderer or enable check
     * are involved.
     */
    private void buildForRenderer(ComponentItem component){
        setFocusable(false);

        //Default item : first item, but then overriden by currently selected item if it exists
        String displayedText = NOT_SELECTED;
        for (VariantItem variant : component.getVariants()) {
            if (variant.isSelected()) {
                displayedText = variant.toString();
                break;
            }
        }
        addItem(displayedText);
    }

    /*
     * Selects the item unless it is a disabled variant.
     * Return true if item was selected, false otherwise.
     */
    private boolean selectItemIfPossible(Object item){
        // Non-variant items, such as the placeholder string, are always accepted.
        if (item instanceof VariantItem) {
            //Get selected variant
            VariantItem variant = (VariantItem)item;
            if (variant.isEnabled()) {
                super.setSelectedItem(variant);
                return true;
            }
            else{
                return false;
            }
        }
        else {
            //If item selected is not a variant, set selection to the object passed as arg
            super.setSelectedItem(item);
            return true;
        }
    }

    private static void addDenierToTooltip(StringBuilder tooltipText, AbstractItem denier) {
        tooltipText.append("- ");
        tooltipText.append(denier.getGroup());
        String subgroup = denier.getSubGroup();
        // The subgroup follows the group after a slash.
        if (!subgroup.isEmpty()) {
            tooltipText.append("/");
            tooltipText.append(subgroup);
        }
        if (denier instanceof VariantItem) {
            tooltipText.append(" / ");
            tooltipText.append(denier.getVariant());
        }
        tooltipText.append(" (");
        tooltipText.append(denier.getPackFullName());
        String bundle = denier.getBundle();
        if (!bundle.isEmpty()) {
            tooltipText.append(" / ");
            tooltipText.append(bundle);
        }
        tooltipText.append(")<br/>");
    }
}
