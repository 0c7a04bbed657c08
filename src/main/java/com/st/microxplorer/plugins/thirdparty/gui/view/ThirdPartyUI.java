/*
 * Builds and drives the component selection panel: filter check boxes on the left, the tree table
 * at the top, and below it the details pane, the pack action bar and the dependency tree. Every
 * action goes through the FilterController; filter changes and pack version changes call
 * rebuild(), which recreates the table model from the controller, reselects the previous row by a
 * stable key, and refreshes the filter lists and the details. Model notifications can come from
 * any thread, so runOnEdt moves them onto the event dispatch thread, where they reload or repaint.
 * A change of table selection calls showDetails, which fills the details and dependency tree, sets
 * the highlighted solution ids in the table and shows or hides the pack actions. The static
 * version map is shared by every instance and guarded by the class lock.
 */
package com.st.microxplorer.plugins.thirdparty.gui.view;

import com.st.microxplorer.plugins.thirdparty.Migration;
import com.st.microxplorer.plugins.thirdparty.gui.controller.AbstractItem;
import com.st.microxplorer.plugins.thirdparty.gui.controller.BundleItem;
import com.st.microxplorer.plugins.thirdparty.gui.controller.ComponentItem;
import com.st.microxplorer.plugins.thirdparty.gui.controller.FilterController;
import com.st.microxplorer.plugins.thirdparty.gui.controller.FilterCriterion;
import com.st.microxplorer.plugins.thirdparty.gui.controller.PackItem;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetable.ComponentTreeTable;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetable.ComponentTreeTableListener;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetable.ComponentTreeTableModel;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetablenodes.BundleNode;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetablenodes.ComponentNode;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetablenodes.PackNode;
import com.st.microxplorer.plugins.thirdparty.model.AbstractModel;
import com.st.microxplorer.plugins.thirdparty.model.ComponentDependencyTree;
import com.st.microxplorer.plugins.thirdparty.model.DependencyStatus;
import com.st.microxplorer.plugins.thirdparty.model.ModelComponent;
import com.st.microxplorer.plugins.thirdparty.model.PackStatus;
import com.st.microxplorer.plugins.thirdparty.util.MigrationVersion;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Content of the component selection dialog: the filter lists (one per FilterCriterion), the
 * component tree table, and the details of the selected row (description, diagnostic, dependency
 * tree, and the pack actions: download, keep in preferences, migrate). It observes the model and
 * shows its current state; selections go to the model at once and stay pending until ok() or
 * cancel().
 */
public class ThirdPartyUI extends JPanel implements Observer, ComponentTreeTableListener {

    private static final Logger LOGGER = LogManager.getLogger(ThirdPartyUI.class);

    /**
     * The version chosen for each pack global name, kept for the whole program.
     */
    private static final Map<String, String> SELECTED_PACK_VERSIONS = new HashMap<>();

    /**
     * Filter, selection, download, preference and migration-start calls all go through this
     * controller; only ending a migration calls Migration directly.
     */
    private final FilterController controller;

    /**
     * The table lives as long as the panel; only its tree table model is replaced, on each
     * rebuild.
     */
    private final ComponentTreeTable table = new ComponentTreeTable();
    /**
     * Holds a single space rather than an empty text when there is no message, because an empty
     * JLabel has no height and the table would jump up and down.
     */
    private final JLabel messageLabel = new JLabel(" ");
    private final JPanel filterPanel = new JPanel();
    /**
     * HTML content lets showDetails write bold titles and line breaks; addLine escapes the values
     * it inserts.
     */
    private final JEditorPane detailsPane = new JEditorPane("text/html", "");
    /**
     * Starts with a null root, so the view stays empty until a component row with a dependency
     * tree is selected.
     */
    private final JTree dependencyView = new JTree(new DefaultTreeModel(null));

    /**
     * Visible only while a pack row is selected; updatePackActions sets this and the visibility of
     * each control inside.
     */
    private final JPanel packActions = new JPanel(new FlowLayout(FlowLayout.LEFT));
    private final JButton downloadButton = new JButton("Install");
    private final JCheckBox preferencesBox = new JCheckBox("Keep in preferences");
    /**
     * Filled from the selected pack's migration list, and only when that pack can be migrated.
     */
    private final JComboBox<MigrationVersion> migrationCombo = new JComboBox<>();
    private final JButton migrateButton = new JButton("Migrate");

    /**
     * Builds the panel and shows the model's current content.
     * @param model the model to show and change
     */
    public ThirdPartyUI(final AbstractModel model) {
        super(new BorderLayout());
        // Created before reload() runs at the end of the constructor, which needs it to query the
        // model.
        controller = new FilterController(model);

        filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.Y_AXIS));
        final JScrollPane filterScroll = new JScrollPane(filterPanel);
        filterScroll.setPreferredSize(new Dimension(220, 400));
        add(filterScroll, BorderLayout.WEST);

        final JPanel tablePanel = new JPanel(new BorderLayout());
        tablePanel.add(messageLabel, BorderLayout.NORTH);
        tablePanel.add(new JScrollPane(table), BorderLayout.CENTER);

        detailsPane.setEditable(false);
        final JPanel detailsPanel = new JPanel(new BorderLayout());
        detailsPanel.add(new JScrollPane(detailsPane), BorderLayout.CENTER);
        detailsPanel.add(packActions, BorderLayout.SOUTH);
        packActions.add(downloadButton);
        packActions.add(preferencesBox);
        packActions.add(migrationCombo);
        packActions.add(migrateButton);
        downloadButton.addActionListener(e -> downloadPack());
        // The listener passes the state after the click, so one click both toggles the box and
        // updates the preference.
        preferencesBox.addActionListener(e -> setPackInPreferences(preferencesBox.isSelected()));
        migrateButton.addActionListener(e -> {
            // The selected item is null when the combo box is empty, in which case the button does
            // nothing.
            final MigrationVersion target = (MigrationVersion) migrationCombo.getSelectedItem();
            if (target != null) {
                // migratePack starts the migration and refreshes; its error messages are joined
                // one per line into a single error dialog.
                final List<String> errors = migratePack(target);
                if (!errors.isEmpty()) {
                    JOptionPane.showMessageDialog(this, StringUtils.join(errors, "\n"), "Migration",
                            JOptionPane.ERROR_MESSAGE);
                }
                // The migration is always ended. Because && short-circuits, the confirmation is
                // asked only when there were no errors; with errors it is rejected without asking.
                // With no errors and a "No" answer it is rejected too.
                endMigration(errors.isEmpty() && JOptionPane.showConfirmDialog(this,
                        "Keep the migration to " + target.packFullName + "?", "Migration",
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
            }
        });

        // A visible root shows the selected component itself, with its dependencies and solutions
        // below it.
        dependencyView.setRootVisible(true);
        final JScrollPane dependencyScroll = new JScrollPane(dependencyView);
        dependencyScroll.setBorder(BorderFactory.createTitledBorder("Dependencies"));
        final JSplitPane detailsSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, detailsPanel, dependencyScroll);
        // 0.5 shares extra width evenly between the details and the dependency tree.
        detailsSplit.setResizeWeight(0.5);
        final JSplitPane mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tablePanel, detailsSplit);
        // 0.7 gives 70% of any extra height to the table and 30% to the details area.
        mainSplit.setResizeWeight(0.7);
        add(mainSplit, BorderLayout.CENTER);

        table.getSelectionModel().addListSelectionListener(e -> {
            // Skips the intermediate events of a drag, so the details are built once the selection
            // settles.
            if (!e.getValueIsAdjusting()) {
                showDetails();
            }
        });

        // Runs last because rebuild touches the table, the labels, the filter panel and the
        // details, all of which must exist by now.
        reload();
    }

    /**
     * @return the version remembered for that pack global name, or null
     */
    public static synchronized String getSelectedPackVersion(final String packGlobalName) {
        // Synchronized on the class, like the setter, because the map is static and shared by
        // every instance and any thread.
        return SELECTED_PACK_VERSIONS.get(packGlobalName);
    }

    /**
     * Remembers the version chosen for that pack global name.
     */
    public static synchronized void setSelectedPackVersion(final String packGlobalName, final String version) {
        SELECTED_PACK_VERSIONS.put(packGlobalName, version);
    }

    /**
     * @return the controller joining this panel to the model
     */
    public FilterController getController() {
        return controller;
    }

    /**
     * @return the component tree table
     */
    public ComponentTreeTable getTreeTable() {
        return table;
    }

    /**
     * @return the details of the selected row
     */
    public JEditorPane getDetailsPane() {
        return detailsPane;
    }

    /**
     * @return the dependency tree of the selected component
     */
    public JTree getDependencyView() {
        return dependencyView;
    }

    /**
     * Queries the model again and rebuilds the table, the filter lists and the details.
     */
    public void reload() {
        // The model is queried first so the table model that rebuild creates reflects its current
        // content.
        controller.queryModel();
        rebuild();
    }

    /**
     * OK: the pending changes are kept for the MCU.
     */
    public void ok() {
        controller.commitSelection();
    }

    /**
     * Cancel: every change since the last OK is undone.
     */
    public void cancel() {
        controller.cancelSelection();
    }

    /**
     * Adds or removes one filter value, then shows the matching components.
     */
    public void setFilter(final FilterCriterion criterion, final String value, final boolean active) {
        if (active) {
            controller.addFilter(criterion, value);
        } else {
            controller.removeFilter(criterion, value);
        }
        // rebuild also recreates the filter panel, including the check box that fired this change.
        rebuild();
    }

    /**
     * Removes every filter value of one criterion.
     */
    public void clearFilters(final FilterCriterion criterion) {
        controller.removeFilters(criterion);
        rebuild();
    }

    /**
     * Removes every filter.
     */
    public void clearAllFilters() {
        controller.removeAllFilters();
        rebuild();
    }

    /**
     * Downloads the pack of the selected pack row; the model tells when it is done.
     */
    public void downloadPack() {
        final PackItem pack = getSelectedPack();
        if (pack != null) {
            // Does nothing unless a pack row is selected; the table is refreshed later by the
            // model's notification.
            controller.downloadPack(pack.getId());
        }
    }

    /**
     * Keeps the pack of the selected pack row in the preferences, or not.
     */
    public void setPackInPreferences(final boolean keep) {
        final PackItem pack = getSelectedPack();
        if (pack != null) {
            // Uses the full name of the version currently shown in the pack row, not of the pack's
            // other versions.
            controller.updatePackPreference(pack.getPackFullName(), keep);
        }
    }

    /**
     * Migrates the pack of the selected pack row to the target version, then refreshes.
     * @return the error messages, empty when none
     */
    public List<String> migratePack(final MigrationVersion target) {
        final PackItem pack = getSelectedPack();
        if (pack == null) {
            // No pack row selected: nothing is started and no error is reported.
            return Collections.emptyList();
        }
        final List<String> errors = controller.startMigration(pack.getPackFullName(), target.packFullName);
        // Refreshes even when errors came back, so the table shows the state the migration left
        // before the user decides.
        controller.refresh();
        return errors;
    }

    /**
     * Ends the ongoing migration with the user's verdict (a cancelled dialog still undoes an
     * accepted one), then refreshes.
     */
    public void endMigration(final boolean accept) {
        try {
            if (accept) {
                Migration.accept();
            } else {
                Migration.reject();
            }
        } catch (Migration.NoMigrationOngoing e) {
            LOGGER.warn("No migration to end");
        }
        controller.refresh();
    }

    @Override
    public void modelReset() {
        // The model can notify from a worker thread; a reload touches Swing components, so it runs
        // on the event dispatch thread.
        runOnEdt(this::reload);
    }

    @Override
    public void modelUpdated() {
        runOnEdt(this::reload);
    }

    /**
     * The items read the live model, so a repaint and fresh details are enough.
     */
    @Override
    public void statusChanged(final Map<Long, Boolean> selectionStatusMap, final Map<Long, DependencyStatus> dependencyStatusMap) {
        // The repaint and the new details run together on the event dispatch thread, in that
        // order.
        runOnEdt(() -> {
            table.repaint();
            showDetails();
        });
    }

    /**
     * The new version is already remembered: the rebuilt table shows it.
     */
    @Override
    public void changePackVersion(final PackItem newVersion, final PackItem oldVersion) {
        // Both versions must be non-null here, since both are read for the log line.
        LOGGER.debug("Pack version " + oldVersion.getPackFullName() + " -> " + newVersion.getPackFullName());
        rebuild();
    }

    @Override
    public void changeComponentState(final Long id, final boolean newState) {
        // Forwards the check box or variant change from the tree table model to the controller.
        controller.changeComponentState(id, newState);
    }

    private static void runOnEdt(final Runnable runnable) {
        // Runs at once when already on the event dispatch thread, so updates raised from a Swing
        // handler are applied synchronously; otherwise it is queued and this method returns before
        // it runs.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    private void rebuild() {
        // The key is read before the model is replaced, since the old row objects do not exist in
        // the new model.
        final String selectedKey = getKey(getSelectedNode());
        // A fresh model on every rebuild, with this panel as its one listener for check box,
        // variant and version changes.
        final ComponentTreeTableModel model = ComponentTreeTableModel.create(controller,
                Collections.<ComponentTreeTableListener>singletonList(this));
        table.setTreeTableModel(model);
        // Every row is expanded, so the search below can reach any row through getPathForRow.
        table.expandAll();
        // The controller's emptiness is tested first: an empty model means no pack at all, while
        // an empty table model with a non-empty model means the filters exclude everything.
        if (controller.modelIsEmpty()) {
            messageLabel.setText("No CMSIS pack available");
        } else if (model.isEmpty()) {
            messageLabel.setText("No component matches the filters");
        } else {
            messageLabel.setText(" ");
        }
        rebuildFilters();
        // Example: a pack row selected before a version switch has the key "P" plus its global
        // name, which the rebuilt row still has, so the same pack stays selected. Selecting the
        // row fires the selection listener, which shows the details, so the method returns here.
        for (int row = 0; selectedKey != null && row < table.getRowCount(); row++) {
            if (selectedKey.equals(getKey(table.getPathForRow(row).getLastPathComponent()))) {
                table.setRowSelectionInterval(row, row);
                return;
            }
        }
        // No earlier selection or no matching row: the details are rebuilt for whatever is
        // selected now, which with no row clears the pane and hides the pack actions.
        showDetails();
    }

    private void rebuildFilters() {
        // Removing every child also drops the old check boxes and their listeners before new ones
        // are built.
        filterPanel.removeAll();
        final JButton clearAll = new JButton("Clear all filters");
        clearAll.addActionListener(e -> clearAllFilters());
        filterPanel.add(clearAll);
        for (final FilterCriterion criterion : FilterCriterion.values()) {
            final Map<String, Boolean> values = controller.getFilterList(criterion);
            // A criterion with no values gets no panel at all.
            if (values.isEmpty()) {
                continue;
            }
            final JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.setBorder(BorderFactory.createTitledBorder(criterion.getLabel()));
            for (final Map.Entry<String, Boolean> value : values.entrySet()) {
                final JCheckBox box = new JCheckBox(value.getKey(), value.getValue());
                // The lambda captures this entry and box; setFilter rebuilds the whole panel, so
                // the box is recreated with the new state.
                box.addActionListener(e -> setFilter(criterion, value.getKey(), box.isSelected()));
                panel.add(box);
            }
            final JButton clear = new JButton("Clear");
            clear.addActionListener(e -> clearFilters(criterion));
            panel.add(clear);
            panel.setAlignmentX(LEFT_ALIGNMENT);
            // Capping the height at the preferred height stops BoxLayout from stretching the
            // panels to fill the column.
            panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, panel.getPreferredSize().height));
            filterPanel.add(panel);
        }
        // Needed because children are replaced after the panel is already shown.
        filterPanel.revalidate();
        filterPanel.repaint();
    }

    private Object getSelectedNode() {
        final int row = table.getSelectedRow();
        // getSelectedRow gives -1 with no selection, and getPathForRow can give null, so both lead
        // to a null node.
        final TreePath path = row < 0 ? null : table.getPathForRow(row);
        return path == null ? null : path.getLastPathComponent();
    }

    private PackItem getSelectedPack() {
        final Object node = getSelectedNode();
        // A pack row returns the version chosen in its combo box; any other row gives null.
        return node instanceof PackNode ? ((PackNode) node).getSelectedPack() : null;
    }

    /**
     * Identifies a row across rebuilds: a pack row by its global name (whatever its version), a
     * bundle row by pack and bundle, a component row by id.
     */
    private static String getKey(final Object node) {
        // The one-letter prefixes keep keys of different row kinds apart. Example: component id 42
        // gives "C42"; a bundle b of class c in pack F gives "BF#b#c".
        if (node instanceof PackNode) {
            return "P" + ((PackNode) node).getSelectedPack().getPackGlobalName();
        } else if (node instanceof BundleNode) {
            final BundleItem bundle = (BundleItem) ((BundleNode) node).getUserObject();
            return "B" + bundle.getPackFullName() + "#" + bundle.getBundle() + "#" + bundle.getPdscClass();
        } else if (node instanceof ComponentNode) {
            return "C" + ((ComponentItem) ((ComponentNode) node).getUserObject()).getId();
        }
        return null;
    }

    /**
     * Builds the HTML for the selected row, then replaces the dependency tree, the highlighted ids
     * and the pack actions. With no row selected the body is empty, the tree root is null, the
     * highlight set is empty and the actions are hidden.
     */
    private void showDetails() {
        final Object node = getSelectedNode();
        final StringBuilder html = new StringBuilder("<html><body>");
        DefaultMutableTreeNode dependencyRoot = null;
        // The empty default clears the table highlighting for pack rows, bundle rows, no
        // selection, or a component without a dependency tree.
        Set<Long> solutions = new HashSet<>();
        PackItem pack = null;
        if (node instanceof PackNode) {
            pack = ((PackNode) node).getSelectedPack();
            addLine(html, "Pack", pack.getPackFullName());
            addLine(html, "Description", pack.getPackDescription());
            addLine(html, "License", pack.getLicense());
            if (pack.packIsDeprecated()) {
                addLine(html, "Deprecated", pack.getPackDeprecationDate());
            }
            if (pack.packHasReplacement()) {
                addLine(html, "Replaced by", pack.getPackReplacement());
            }
            final String status = PackNode.getTooltip(pack);
            // The tooltip is already HTML, so it is not escaped; only its html tags are removed so
            // it fits inside this body.
            if (status != null) {
                html.append(status.replace("<html>", "").replace("</html>", ""));
            }
        } else if (node instanceof BundleNode) {
            final BundleItem bundle = (BundleItem) ((BundleNode) node).getUserObject();
            addLine(html, "Bundle", bundle.getPdscClass() + " / " + bundle.getBundle());
            addLine(html, "Version", bundle.getVersion());
            addLine(html, "Description", bundle.getDescription());
        } else if (node instanceof ComponentNode) {
            final ComponentItem component = (ComponentItem) ((ComponentNode) node).getUserObject();
            final AbstractItem selected = ComponentTreeTable.getSelectedItem(component);
            // A row whose component or variant is selected shows that item. Example: variants A
            // and B with B selected show B's variant, version and diagnostic; with nothing
            // selected the row's own component is shown.
            final AbstractItem shown = selected != null ? selected : component;
            addLine(html, "Component", component.getPdscClass() + " / " + AbstractItem.getGroupName(shown.getComponent()));
            addLine(html, "Variant", shown.getVariant());
            addLine(html, "Version", shown.getVersion());
            addLine(html, "Vendor", shown.getVendor());
            addLine(html, "Description", shown.getDescription());
            addLine(html, "Diagnostic", shown.getComponent().getDiagnostic());
            for (String feature : shown.getUnsupportedPdscFeatures()) {
                addLine(html, "Not supported", feature);
            }
            final ComponentDependencyTree tree = controller.getDependencyTree(shown.getId(), true);
            if (tree != null) {
                dependencyRoot = toTreeNode(tree.getRoot());
                // The ids of the components that solve the dependencies become the table's
                // highlighted rows below.
                solutions = tree.getSolutionIds();
            }
        }
        html.append("</body></html>");
        detailsPane.setText(html.toString());
        // Moves the caret to the start so the pane scrolls back to the top after new text.
        detailsPane.setCaretPosition(0);
        dependencyView.setModel(new DefaultTreeModel(dependencyRoot));
        // getRowCount grows as rows are expanded, so the loop also reaches and expands each newly
        // shown level, opening the whole tree.
        for (int row = 0; row < dependencyView.getRowCount(); row++) {
            dependencyView.expandRow(row);
        }
        table.setHighlightedIds(solutions);
        updatePackActions(pack);
    }

    private void updatePackActions(final PackItem pack) {
        packActions.setVisible(pack != null);
        if (pack != null) {
            final PackStatus status = pack.getPackStatus();
            // Install is offered only for the two statuses that need a download.
            downloadButton.setVisible(status == PackStatus.NOT_DOWNLOADED || status == PackStatus.MUST_BE_DOWNLOADED);
            // setSelected fires no ActionEvent, so syncing the box here does not call
            // setPackInPreferences again.
            preferencesBox.setSelected(pack.isInPreferences());
            // The combo box is cleared each time so versions of the previous pack never remain.
            migrationCombo.removeAllItems();
            final boolean migrable = pack.canBeMigrated();
            if (migrable) {
                for (MigrationVersion version : pack.getMigrationList()) {
                    migrationCombo.addItem(version);
                }
            }
            migrationCombo.setVisible(migrable);
            migrateButton.setVisible(migrable);
        }
        // Revalidated because visibility changes alter the bar's layout.
        packActions.revalidate();
    }

    private static DefaultMutableTreeNode toTreeNode(final ComponentDependencyTree.Node dependency) {
        // Each label is the dependency's text followed by its status in square brackets; children
        // are added recursively before the solutions.
        final DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(dependency + " [" + dependency.getStatus() + "]");
        for (ComponentDependencyTree.Node child : dependency.getChildren()) {
            treeNode.add(toTreeNode(child));
        }
        // The kind is compared as "deny".equals(...), so a null kind gives "solved by " rather
        // than an exception.
        final String prefix = "deny".equals(dependency.getKind()) ? "denies " : "solved by ";
        for (ModelComponent solution : dependency.getSolutions()) {
            treeNode.add(new DefaultMutableTreeNode(prefix + solution.toStringLite()));
        }
        return treeNode;
    }

    private static void addLine(final StringBuilder html, final String title, final String value) {
        // A null or empty value writes no line at all, not even its title.
        if (value != null && !value.isEmpty()) {
            html.append("<b>").append(title).append(":</b> ");
            // The ampersand is replaced first; escaping it after the others would turn "&lt;" into
            // "&amp;lt;". Example: "a<b" becomes "a&lt;b".
            html.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            html.append("<br/>");
        }
    }
}
