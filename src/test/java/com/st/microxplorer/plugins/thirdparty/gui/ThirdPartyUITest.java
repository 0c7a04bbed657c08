/*
 * Exercises the component dialog on one host shared by every test. setUpHost installs three packs
 * and rewrites the component versions of Acme.Net 1.0.0 so they differ from the pack version. It
 * then passes the three folders to task 0 and opens the project. Each test works inside edt
 * through the DialogFixture helpers and checks both the rendered cells and the items behind them.
 * The @After hook cancels the dialog, resets the Acme.Net choice to 2.0.0 and clears all filters,
 * so each test starts from the same eight rows; changes already confirmed with OK are not rolled
 * back by it.
 */
package com.st.microxplorer.plugins.thirdparty.gui;

import static com.st.microxplorer.plugins.thirdparty.gui.DialogFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugins.thirdparty.TestHost;
import com.st.microxplorer.plugins.thirdparty.gui.controller.ComponentItem;
import com.st.microxplorer.plugins.thirdparty.gui.controller.FilterController;
import com.st.microxplorer.plugins.thirdparty.gui.controller.FilterCriterion;
import com.st.microxplorer.plugins.thirdparty.gui.controller.VariantItem;
import com.st.microxplorer.plugins.thirdparty.gui.view.ThirdPartyUI;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetable.ComponentTreeTable;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetablenodes.PackNode;
import com.st.microxplorer.plugins.thirdparty.model.DependencyStatus;

import java.io.File;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTree;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The component dialog's jobs, through ThirdPartyUI, its controller and the tree-table model as
 * the dialog joins them, on the model that ThirdParty builds from the installed test packs.
 */
public class ThirdPartyUITest {

  /**
   * The replace turns every Cversion="1.0.0" in the 1.0.0 description into 0.9.0, which is how
   * switchesPackVersionWhileNoComponentIsSelected tells the rows of the two versions apart. The
   * edit happens before task 0 receives the folders.
   */
  @BeforeClass
  public static void setUpHost() throws Exception {
    start();
    String net1 = TestHost.install("Acme.Net.1.0.0");
    // the components of this pack version carry another version than the pack
    File pdsc = new File(net1, "Acme.Net.pdsc");
    FileUtils.writeStringToFile(pdsc, FileUtils.readFileToString(pdsc, UTF_8)
        .replace("Cversion=\"1.0.0\"", "Cversion=\"0.9.0\""), UTF_8);
    TestHost.plugin.getSpecificTask(0, Arrays.asList(TestHost.install("Acme.Base.1.0.0"), net1,
        TestHost.install("Acme.Net.2.0.0")));
    openProject();
  }

  /**
   * The version is reset through the static setter because the chosen pack version outlives
   * reloads. switchesPackVersionWhileNoComponentIsSelected leaves 1.0.0 chosen.
   */
  @After
  public void undo() throws Exception {
    edt(() -> {
      ui.cancel();
      ThirdPartyUI.setSelectedPackVersion("Acme.Net", "2.0.0");
      ui.clearAllFilters();
      return null;
    });
  }

  @Test
  public void showsPacksBundlesAndComponentsWithVersionAndState() throws Exception {
    // The full unfiltered list, each pack row followed by the rows under it. Its eight rows are
    // the count that clearAllFilters must restore in the filter test.
    assertEquals(Arrays.asList("Acme.Base", "Utility BaseLib", "Log", "Format", "Acme.Net", "Middleware Net",
        "Middleware Tls", "Middleware LegacyNet"), rowTexts());
    edt(() -> {
      // newest version first and shown by default
      JComboBox<?> packVersion = (JComboBox<?>) render(row("Acme.Net"), VERSION);
      assertEquals("2.0.0", packVersion.getSelectedItem().toString());
      assertEquals("2.0.0", ((JLabel) render(row("Middleware Tls"), VERSION)).getText());
      // Log, which has no variants, renders a check box. Format, which has variants, renders a
      // combo that reads "Not selected" until a variant is picked.
      assertFalse(((JCheckBox) render(row("Log"), SELECTION)).isSelected());
      assertEquals("Not selected", ((JComboBox<?>) render(row("Format"), SELECTION)).getSelectedItem());
      return null;
    });
  }

  @Test
  public void checkBoxSelectsComponentAndUpdatesDependencyStates() throws Exception {
    edt(() -> {
      // Selecting Middleware Net alone leaves its dependency state below OK. The state turns OK
      // only after Log and Middleware Tls are selected too, and the pack's selected version then
      // reports OK as well.
      click(row("Middleware Net"));
      ComponentItem net = item(row("Middleware Net"));
      assertTrue(net.isSelected());
      assertTrue(((JCheckBox) render(row("Middleware Net"), SELECTION)).isSelected());
      assertNotEquals(DependencyStatus.OK, net.getDependencyStatus());
      // the denied component can no longer be selected
      assertFalse(table.isCellEditable(row("Middleware LegacyNet"), SELECTION));

      click(row("Log"));
      click(row("Middleware Tls"));
      assertEquals(DependencyStatus.OK, net.getDependencyStatus());
      assertEquals(DependencyStatus.OK, ((PackNode) node(row("Acme.Net"))).getSelectedPack().getDependencyStatus());
      // the pack row shows the state of its shown version
      assertNotNull(((JLabel) table.getTreeCellRenderer().getTreeCellRendererComponent(new JTree(),
          node(row("Acme.Net")), false, true, false, row("Acme.Net"), false)).getIcon());
      return null;
    });
  }

  @Test
  public void variantComboSelectsVariantAndRefusesDeniedOne() throws Exception {
    edt(() -> {
      ComponentItem format = item(row("Format"));
      // Variants keep their listed order: index 0 is Short and index 1 is Long.
      VariantItem shortVariant = format.getVariants().get(0);
      VariantItem longVariant = format.getVariants().get(1);
      assertEquals("Short", shortVariant.toString());

      pick(row("Format"), SELECTION, longVariant);
      assertTrue(longVariant.isSelected());
      assertEquals("Long", ((JComboBox<?>) render(row("Format"), SELECTION)).getSelectedItem());

      // a selected component that denies the short variant disables it
      ComponentItem tls = item(row("Middleware Tls"));
      // The denier is added directly on the model component behind the Short variant, and Tls is
      // then selected. Picking Short afterwards is refused, and Long stays selected.
      TestHost.model.getComponentMap().get(shortVariant.getId()).addDenier(tls.getComponent());
      click(row("Middleware Tls"));
      pick(row("Format"), SELECTION, shortVariant);
      assertFalse(shortVariant.isSelected());
      assertTrue(longVariant.isSelected());
      return null;
    });
  }

  @Test
  public void showsDetailsAndDependencyTreeWithSolutionsHighlighted() throws Exception {
    edt(() -> {
      int netRow = row("Middleware Net");
      table.setRowSelectionInterval(netRow, netRow);
      // Whitespace runs are collapsed to single spaces so the description text matches across its
      // line breaks.
      String details = ui.getDetailsPane().getText().replaceAll("\\s+", " ");
      assertTrue(details, details.contains("TCP/IP stack"));
      assertTrue(details, details.contains(item(netRow).getComponent().getDiagnostic()));
      assertTrue(ui.getDependencyView().getRowCount() > 1);
      // Log is drawn with the highlight color as a solution of Net's dependencies, while LegacyNet
      // is not.
      assertEquals(ComponentTreeTable.HIGHLIGHT_COLOR, render(row("Log"), SELECTION).getBackground());
      assertNotEquals(ComponentTreeTable.HIGHLIGHT_COLOR, render(row("Middleware LegacyNet"), SELECTION).getBackground());
      return null;
    });
  }

  @Test
  public void okSendsChangesToMcuAndCancelUndoesThem() throws Exception {
    edt(() -> {
      // OK commits Log and sets the model's onOk flag. Tls, selected after that, is dropped by
      // cancel, which clears the flag but keeps what OK committed.
      click(row("Log"));
      ui.ok();
      assertTrue(TestHost.model.isOnOk());
      click(row("Middleware Tls"));
      ui.cancel();
      assertFalse(TestHost.model.isOnOk());
      assertFalse(item(row("Middleware Tls")).isSelected());
      assertTrue(item(row("Log")).isSelected());
      return null;
    });
    // what ThirdParty does after an OK
    TestHost.plugin.getSpecificTask(13, null);
    // Only the pack of the committed component is sent to the MCU. Deselecting Log and confirming
    // again empties the list.
    assertEquals(Arrays.asList("Acme.Base.1.0.0"), MxSystem.getMxMcu().getAllThirdPartyIp());

    edt(() -> {
      click(row("Log"));
      ui.ok();
      return null;
    });
    TestHost.plugin.getSpecificTask(13, null);
    assertEquals(Arrays.asList(), MxSystem.getMxMcu().getAllThirdPartyIp());
  }

  @Test
  public void filtersCombineValuesOfOneCriterionAndCriteriaAndAreCleared() throws Exception {
    // The controller is fetched outside edt, and its filter lists are only read inside the block.
    FilterController controller = ui.getController();
    edt(() -> {
      // Values of one criterion combine as "either": GROUP Log or Tls keeps 5 rows. A second
      // criterion must also match, so adding CLASS Utility drops Tls and leaves 3 rows.
      ui.setFilter(FilterCriterion.GROUP, "Log", true);
      ui.setFilter(FilterCriterion.GROUP, "Tls", true);
      assertEquals(Arrays.asList("Acme.Base", "Utility BaseLib", "Log", "Acme.Net", "Middleware Tls"), rowTexts());
      // every value stays listed, the active ones marked
      assertEquals(Boolean.TRUE, controller.getFilterList(FilterCriterion.GROUP).get("Tls"));
      assertEquals(Boolean.FALSE, controller.getFilterList(FilterCriterion.GROUP).get("Net"));
      ui.setFilter(FilterCriterion.CLASS, "Utility", true);
      assertEquals(Arrays.asList("Acme.Base", "Utility BaseLib", "Log"), rowTexts());
      // Once both group values are removed, CLASS Utility acts alone, and both Log and Format pass
      // it.
      ui.setFilter(FilterCriterion.GROUP, "Log", false);
      ui.setFilter(FilterCriterion.GROUP, "Tls", false);
      // the last value removed drops the criterion: the class filter alone remains
      assertEquals(Arrays.asList("Acme.Base", "Utility BaseLib", "Log", "Format"), rowTexts());
      ui.clearFilters(FilterCriterion.CLASS);
      // a variant filter keeps the component with that variant only
      ui.setFilter(FilterCriterion.VARIANT, "Long", true);
      assertEquals(Arrays.asList("Acme.Base", "Utility BaseLib", "Format"), rowTexts());
      assertEquals(1, item(row("Format")).getVariants().size());
      ui.clearAllFilters();
      assertEquals(8, table.getRowCount());
      return null;
    });
  }

  @Test
  public void switchesPackVersionWhileNoComponentIsSelected() throws Exception {
    edt(() -> {
      // The version cell is editable only when the pack offers more than one version. Acme.Base
      // has a single version.
      assertFalse("one version only", table.isCellEditable(row("Acme.Base"), VERSION));
      PackNode net = (PackNode) node(row("Acme.Net"));
      assertEquals("2.0.0", net.getVersions().get(0).getPackVersion());
      // Index 1 selects 1.0.0, whose components render as 0.9.0 because of the rewrite in
      // setUpHost.
      pick(row("Acme.Net"), VERSION, net.getVersions().get(1));
      assertEquals("1.0.0", ThirdPartyUI.getSelectedPackVersion("Acme.Net"));
      assertEquals("the rows show the components of that version", "0.9.0",
          ((JLabel) render(row("Middleware Tls"), VERSION)).getText());
      // the chosen version is kept through filters and model updates
      ui.setFilter(FilterCriterion.CLASS, "Middleware", true);
      ui.reload();
      assertEquals("1.0.0", ((PackNode) node(row("Acme.Net"))).getSelectedPack().getPackVersion());
      // a selected component blocks the switch
      click(row("Middleware Tls"));
      assertFalse(table.isCellEditable(row("Acme.Net"), VERSION));
      assertFalse(render(row("Acme.Net"), VERSION).isEnabled());
      return null;
    });
  }
}
