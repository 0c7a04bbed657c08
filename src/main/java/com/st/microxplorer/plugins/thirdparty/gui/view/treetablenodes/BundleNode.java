/*
 * Tree table row for a bundle inside a pack version. Its constructor creates one component row per
 * bundle component, choosing the checkbox or combo form through ComponentNode.create. It renders
 * the bundle name and exposes the bundle's version and owning pack.
 */
package com.st.microxplorer.plugins.thirdparty.gui.view.treetablenodes;

import com.st.microxplorer.plugins.thirdparty.gui.controller.BundleItem;
import com.st.microxplorer.plugins.thirdparty.gui.controller.ComponentItem;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetable.TreeTableColumn;

import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;

public class BundleNode extends AbstractMutableTreeTableNode {

    private final BundleItem bundle;
    /**
     * Owning pack node handed in by PackNode.addPackVersion, kept separately from the row's tree
     * parent.
     */
    private final PackNode pack;

    public BundleNode(final BundleItem item, final PackNode parent) {
        super(item);
        this.bundle = item;
        this.pack = parent;
        for (ComponentItem component:item.getComponents()) {
            add(ComponentNode.create(component));
        }
    }

    @Override
    public Object getValueAt(final int columnIndex) {
        final TreeTableColumn column = TreeTableColumn.valueOf(columnIndex);
        switch (column) {
            case ITEM:
                // Shows the pdsc class in italics and colour before the bundle name; component
                // rows under a bundle leave that prefix out.
                final StringBuilder bundleName = new StringBuilder("<html><i><font color=\"");
                bundleName.append("#39A9DC");
                bundleName.append("\">");
                bundleName.append(bundle.getPdscClass());
                bundleName.append("</i> ");
                bundleName.append(bundle.getBundle());
                bundleName.append("</html>");
                return bundleName.toString();
            case VERSION:
                // Returns the node itself, leaving the version cell to read the version and pack
                // from it.
                return this;
            default:
                return "";
        }
    }

    @Override
    public int getColumnCount() {
        return TreeTableColumn.values().length;
    }

    public PackNode getPack() {
        return pack;
    }

    public String getVersion() {
        return bundle.getVersion();
    }

}
