/*
 * Base row for a single component, shared by the checkbox form used when a component has no
 * variants and the combo form used when it has some. create picks the subclass from the variant
 * list. The class builds the text for the item and component id columns, hands itself to the
 * selection and version cells, and leaves version and dependency status to the subclasses.
 */
package com.st.microxplorer.plugins.thirdparty.gui.view.treetablenodes;

import com.st.microxplorer.plugins.thirdparty.gui.controller.ComponentItem;
import com.st.microxplorer.plugins.thirdparty.gui.controller.VariantItem;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetable.TreeTableColumn;
import com.st.microxplorer.plugins.thirdparty.model.DependencyStatus;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;

/**
 * Leaf tree table node showing a component
 *
 */
public abstract class ComponentNode extends AbstractMutableTreeTableNode {

    final ComponentItem component;

    protected ComponentNode(final ComponentItem item) {
        // The false flag disallows children, matching the model, which treats every component row
        // as a leaf.
        super(item, false);
        this.component = item;
    }

    @Override
    public Object getValueAt(final int columnIndex) {
        final TreeTableColumn column = TreeTableColumn.valueOf(columnIndex);
        switch (column) {
            case ITEM:
                final StringBuilder name = new StringBuilder("<html>");
                // Under a bundle row the bundle already shows the pdsc class, so the prefix is
                // added only for components placed directly under a pack.
                if (!(getParent() instanceof BundleNode)) {
                    name.append("<i><font color=\"");
                    name.append("#39A9DC");
                    name.append("\">");
                    name.append(component.getPdscClass());
                    name.append("</font></i> ");
                }
                name.append(component.getGroup());
                final String subgroup = component.getSubGroup();
                // Example: group Sensors with subgroup Temp shows as "Sensors / Temp"; an empty
                // subgroup shows the group alone.
                if (!subgroup.isEmpty()) {
                    name.append(" / ");
                    name.append(subgroup);
                }
                name.append("</html>");
                return name.toString();
            case SELECTION:
            case VERSION:
                return this;
            case COMPONENT_ID:
                // Without variants the component's own id is shown. With variants, the first
                // selected variant's id wins; if none is selected, all variant ids are joined with
                // commas, so ids 12 and 13 give "12,13".
                if (component.getVariants().isEmpty()) {
                    return component.getId().toString();
                }
                else {
                    final List<String> idList = new ArrayList<>();
                    for (VariantItem item:component.getVariants()) {
                        if (item.isSelected()) {
                            return item.getId().toString();
                        }
                        else {
                            idList.add(item.getId().toString());
                        }
                    }
                    // no variant is selected
                    return StringUtils.join(idList, ",");
                }
            default:
                return "";
        }
    }

    @Override
    public int getColumnCount() {
        return TreeTableColumn.values().length;
    }

    public abstract String getVersion();

    protected abstract DependencyStatus getDependencyStatus();

    public static ComponentNode create(final ComponentItem item) {

        // An empty variant list selects the checkbox row; any variants select the combo row.
        if (item.getVariants().isEmpty()) {
            return new ComponentWithoutVariantNode(item);
        }
        else {
            return new ComponentWithVariantsNode(item);
        }
    }
}
