/*
 * Row for one pack that may exist in several versions. Each PackItem added is stored by its
 * version string, together with child rows built once from its bundles and components, and kept in
 * a list sorted by PackItemComparator. Only the selected version's children are attached to the
 * row. selectPackVersion swaps them in, and getSelectedPack falls back to the first version in
 * sorted order when none was chosen. The node also supplies the version cell (a combo box for
 * several versions, a plain entry otherwise) and an HTML tooltip about compatibility and download
 * state.
 */
package com.st.microxplorer.plugins.thirdparty.gui.view.treetablenodes;

import com.st.microxplorer.plugins.thirdparty.gui.controller.AbstractItem;
import com.st.microxplorer.plugins.thirdparty.gui.controller.BundleItem;
import com.st.microxplorer.plugins.thirdparty.gui.controller.ComponentItem;
import com.st.microxplorer.plugins.thirdparty.gui.controller.PackItem;
import com.st.microxplorer.plugins.thirdparty.gui.controller.PackItemComparator;
import com.st.microxplorer.plugins.thirdparty.gui.view.PackVersionEntry;
import com.st.microxplorer.plugins.thirdparty.gui.view.ThirdPartyUI;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetable.ComponentTreeTable;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetable.TreeTableColumn;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;

public class PackNode extends AbstractMutableTreeTableNode {

    private final static Logger LOGGER = LogManager.getLogger(PackNode.class);

    private static final PackItemComparator PACK_ITEM_COMPARATOR = new PackItemComparator();

    /**
     * Version currently shown; null until a version is selected, which getSelectedPack resolves
     * lazily.
     */
    private PackItem selectedPack;
    /**
     * Maps version string to pack item; adding a repeated version string replaces the earlier
     * entry.
     */
    private final Map<String, PackItem> packVersions = new HashMap<>();
    /**
     * Child rows per version, built once in addPackVersion and attached again when that version is
     * selected, so the same node objects are reused across version switches.
     */
    private final Map<String, List<AbstractMutableTreeTableNode>> packVersionChildren = new HashMap<>();
    /**
     * Every added pack item, sorted again after each addition; getVersions also returns this list.
     */
    private final List<PackItem> orderedPackList = new ArrayList<>();

    public PackNode(final PackItem pack) {
        super(pack);
        // Registers the first version, so orderedPackList is never empty once construction ends.
        addPackVersion(pack);
    }

    @Override
    public Object getValueAt(final int columnIndex) {
        final TreeTableColumn column = TreeTableColumn.valueOf(columnIndex);
        switch (column) {
            case ITEM:
                // Shows the global name, which createTree uses to group versions onto this row.
                return getSelectedPack().getPackGlobalName();
            case VERSION:
                return this;
            default:
                return "";
        }
    }

    @Override
    public int getColumnCount() {
        return TreeTableColumn.values().length;
    }

    public String getTooltipAt(final int columnIndex) {
        final TreeTableColumn column = TreeTableColumn.valueOf(columnIndex);
        String tooltip = null;
        // Only the version cell has a tooltip. It combines an incompatibility description and a
        // line for the pack status. Null is returned when neither applies, so no tooltip is shown.
        if (column == TreeTableColumn.VERSION) {
            final StringBuilder tooltipContentBuilder = new StringBuilder();
            if (!selectedPack.packIsCompatible()) {
                tooltipContentBuilder.append(String.format(selectedPack.getPackCompatibilityHtmlDescription(), 200));
                tooltipContentBuilder.append("<br/>");
            }
            // Any status not listed adds no line.
            switch (selectedPack.getPackStatus()) {
                case DOES_NOT_EXIST:
                    tooltipContentBuilder.append("<font style=\"color:orange\">Unknown pack</font><br/>");
                    break;
                case MUST_BE_DOWNLOADED:
                case NOT_DOWNLOADED:
                    tooltipContentBuilder.append("<font style=\"color:");
                    tooltipContentBuilder.append("#39A9DC\">");
                    tooltipContentBuilder.append("Download required</font><br/>");
                    break;
                case DOWNLOADED_WITH_ERRORS:
                    tooltipContentBuilder.append("<font style=\"color:red\">Downloaded but contains errors</font><br/>");
                    break;
                default:
                    break;
            }
            final String tooltipContent = tooltipContentBuilder.toString();
            if (!tooltipContent.isEmpty()) {
                final StringBuilder tooltipBuilder = new StringBuilder("<html>");
                tooltipBuilder.append(tooltipContent);
                tooltipBuilder.append("</html>");
                tooltip = tooltipBuilder.toString();
            }
        }

        return tooltip;
    }

    public void addPackVersion(final PackItem pack) {

        final String packVersion = pack.getPackVersion();
        packVersions.put(packVersion, pack);

        // Children are built now for every version, even ones not yet shown, from the pack's
        // bundle and component items; other child types are skipped.
        final List<AbstractMutableTreeTableNode> children = new ArrayList<>();
        packVersionChildren.put(packVersion, children);

        for (AbstractItem child: pack.getChildren()) {
            if (child instanceof BundleItem) {
                // Bundles get this node as their owning pack.
                children.add(new BundleNode((BundleItem)child, this));
            }
            else if (child instanceof ComponentItem) {
                children.add(ComponentNode.create((ComponentItem)child));
            }
        }

        orderedPackList.add(pack);
        // Sorting on every addition keeps getVersions and the first-version fallback in comparator
        // order, whatever order createTree passes versions in.
        Collections.sort(orderedPackList, PACK_ITEM_COMPARATOR);
        LOGGER.trace(orderedPackList);

        final String packGlobalName = pack.getPackGlobalName();
        // A version is shown if the pack item marks itself selected or matches the version
        // remembered for this global name in ThirdPartyUI. When several qualify, the last one
        // added wins. The choice is written back so the remembered version stays current.
        if (pack.packIsSelected() || packVersion.equals(ThirdPartyUI.getSelectedPackVersion(packGlobalName))) {
            selectPackVersion(pack);
            ThirdPartyUI.setSelectedPackVersion(packGlobalName, packVersion);
        }
    }

    public void selectPackVersion(final PackItem packToLoad) {
        final String packVersion = packToLoad.getPackVersion();
        // An unknown version only logs a warning and leaves the current selection and children
        // unchanged.
        if (packVersions.containsKey(packVersion)) {
            LOGGER.debug("Loading childs for pack "+packToLoad.getPackFullName());
            selectedPack = packToLoad;
            // Drops the rows of the version shown before and attaches the stored rows of this one;
            // the dropped nodes stay in packVersionChildren for later reuse.
            children.clear();
            for (AbstractMutableTreeTableNode childNode: packVersionChildren.get(packVersion)) {
                add(childNode);
            }
        }
        else {
            LOGGER.warn("Unknown version for pack "+packToLoad.getPackGlobalName()+": "+packVersion);
        }
    }

    public JComboBox<PackItem> getComboBoxForEditor(final ComponentTreeTable table) {
        // The editor combo gets the table and starts on the selected version.
        return new PackVersionComboBox(this, table, getSelectedPack());
    }

    public Component getComboBoxForRenderer() {
        // Mirrors the model's edit rule. The combo appears for more than one version and is
        // disabled while the selected version has selected components. A single version is drawn
        // as a fixed entry with a 2-pixel empty border.
        if (packVersions.size() > 1) {
            final PackItem pack = getSelectedPack();
            final PackVersionComboBox combo = new PackVersionComboBox(this, pack);
            combo.setEnabled(!pack.hasSelectedComponents());
            return combo;
        } else {
            final JPanel panel = new PackVersionEntry(getSelectedPack());
            panel.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
            return panel;
        }
    }

    public PackItem getSelectedPack() {
        if(selectedPack == null) {
            // Falls back to the first entry in comparator order, which also attaches that
            // version's children.
            selectPackVersion(orderedPackList.get(0));
        }
        return selectedPack;
    }

    public List<PackItem> getVersions() {
        // Returns the internal sorted list itself, so callers see versions added later.
        return orderedPackList;
    }

    /**
     * Same tooltip text as getTooltipAt, built for any given pack item rather than the selected
     * one; null when the pack is compatible and its status adds no line.
     */
    public static String getTooltip(final PackItem pack) {
        final StringBuilder tooltipContentBuilder = new StringBuilder();
        if (!pack.packIsCompatible()) {
            tooltipContentBuilder.append(String.format(pack.getPackCompatibilityHtmlDescription(), 200));
            tooltipContentBuilder.append("<br/>");
        }
        switch (pack.getPackStatus()) {
            case DOES_NOT_EXIST:
                tooltipContentBuilder.append("<font style=\"color:orange\">Unknown pack</font><br/>");
                break;
            case MUST_BE_DOWNLOADED:
            case NOT_DOWNLOADED:
                tooltipContentBuilder.append("<font style=\"color:");
                tooltipContentBuilder.append("#39A9DC\">");
                tooltipContentBuilder.append("Download required</font><br/>");
                break;
            case DOWNLOADED_WITH_ERRORS:
                tooltipContentBuilder.append("<font style=\"color:red\">Downloaded but contains errors</font><br/>");
                break;
            default:
                break;
        }

        String tooltip = null;
        final String tooltipContent = tooltipContentBuilder.toString();
        if (!tooltipContent.isEmpty()) {
            final StringBuilder tooltipBuilder = new StringBuilder("<html>");
            tooltipBuilder.append(tooltipContent);
            tooltipBuilder.append("</html>");
            tooltip = tooltipBuilder.toString();
        }

        return tooltip;
    }
}
