/*
 * Drives the third-party component dialog through DialogFixture on a host started with three test
 * packs. The Acme.Base repository folder is deleted before the project opens, so that pack is
 * listed but not installed. All UI work runs inside edt blocks. Host tasks, polling and file
 * checks run on the test thread between those blocks. The tests share one host and one dialog, set
 * up once, and no @After hook undoes what a test leaves, so the Acme.Base download and the
 * Acme.Net migration stay in place for later tests.
 */
package com.st.microxplorer.plugins.thirdparty.gui;

import static com.st.microxplorer.plugins.thirdparty.gui.DialogFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugins.thirdparty.TestHost;
import com.st.microxplorer.plugins.thirdparty.gui.controller.PackItem;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetablenodes.PackNode;
import com.st.microxplorer.plugins.thirdparty.model.PackStatus;
import com.st.microxplorer.plugins.thirdparty.util.MigrationVersion;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dialog's pack actions (download, preferences, migration) and pack status tooltips, with
 * Acme.Base known but no longer installed.
 */
public class ThirdPartyUIPackActionsTest {

  /**
   * Order matters here. The folder is removed after start has installed the pack and before task
   * 12 runs, and awaitThreads waits for the host's threads before openProject builds the dialog.
   */
  @BeforeClass
  public static void setUpHost() throws Exception {
    start("Acme.Base.1.0.0", "Acme.Net.1.0.0", "Acme.Net.2.0.0");
    FileUtils.deleteDirectory(TestHost.folder("repository", "Acme.Base.1.0.0"));
    TestHost.plugin.getSpecificTask(12, null);
    TestHost.awaitThreads();
    openProject();
  }

  /**
   * Returns the pack version currently chosen on a pack row's PackNode, so the result follows
   * whatever the version combo shows.
   */
  private static PackItem pack(String globalName) {
    return ((PackNode) node(row(globalName))).getSelectedPack();
  }

  /**
   * Selects exactly one row, which is the row that downloadPack and setPackInPreferences act on.
   */
  private static void selectRow(String text) {
    table.setRowSelectionInterval(row(text), row(text));
  }

  @Test
  public void downloadsPackNotInstalledAndTellsItsStatus() throws Exception {
    edt(() -> {
      assertEquals(PackStatus.NOT_DOWNLOADED, pack("Acme.Base").getPackStatus());
      Rectangle cell = table.getCellRect(row("Acme.Base"), VERSION, false);
      // A synthetic mouse-move two pixels inside the version cell, so getToolTipText(MouseEvent)
      // resolves the tooltip of that cell.
      MouseEvent hover = new MouseEvent(table, MouseEvent.MOUSE_MOVED, 0, 0, cell.x + 2, cell.y + 2, 0, false);
      assertTrue(table.getToolTipText(hover).contains("Download required"));
      selectRow("Acme.Base");
      ui.downloadPack();
      return null;
    });
    // The download completes off the EDT, so the status is polled every 100 ms for up to 30 s. The
    // loop stops as soon as the status leaves NOT_DOWNLOADED, and if time runs out the asserts
    // below fail.
    long end = System.currentTimeMillis() + 30000;
    while (edt(() -> pack("Acme.Base").getPackStatus()) == PackStatus.NOT_DOWNLOADED && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    // A finished download leaves the .pdsc in the repository folder and a _Modes.xml file in the
    // thirdparty folder.
    assertTrue(new File(TestHost.folder("repository", "Acme.Base.1.0.0"), "Acme.Base.pdsc").isFile());
    assertTrue(new File(TestHost.folder("thirdparty", "Acme.Base.1.0.0"), "Acme.Base.1.0.0_Modes.xml").isFile());
    assertEquals(PackStatus.DOWNLOADED, edt(() -> pack("Acme.Base").getPackStatus()));
  }

  @Test
  public void keepsPackInPreferences() throws Exception {
    // Both toggles run in one block, and the block ends with the flag cleared.
    edt(() -> {
      selectRow("Acme.Net");
      ui.setPackInPreferences(true);
      assertTrue(pack("Acme.Net").isInPreferences());
      ui.setPackInPreferences(false);
      assertFalse(pack("Acme.Net").isInPreferences());
      return null;
    });
  }

  @Test
  public void migratesPackToListedNewerVersion() throws Exception {
    edt(() -> {
      // Index 1 of getVersions is the older 1.0.0, since the list puts the newest first. Tls is
      // selected in that version before the OK.
      pick(row("Acme.Net"), VERSION, ((PackNode) node(row("Acme.Net"))).getVersions().get(1));
      click(row("Middleware Tls"));
      ui.ok();
      return null;
    });
    // Task 13 runs after the OK, as in ThirdPartyUITest. The event below then reports
    // Acme.Net.1.0.0 as loaded before the dialog reloads.
    TestHost.plugin.getSpecificTask(13, null);
    // as the host does when a project using the pack is loaded
    MxSystem.getMxSystem().firePropertyChange("EventMxSystemLoadCmsisPack",
        new ArrayList<>(Arrays.asList("Acme.Net.1.0.0")), null);
    edt(() -> {
      // reload rebuilds the rows, so the pack is looked up again afterwards. The first entry of
      // 1.0.0's migration list is 2.0.0.
      ui.reload();
      selectRow("Acme.Net");
      PackItem net1 = pack("Acme.Net");
      assertEquals("Acme.Net.1.0.0", net1.getPackFullName());
      MigrationVersion target = net1.getMigrationList().get(0);
      assertEquals("2.0.0", target.toString());
      // migratePack returns an empty list here, and endMigration(true) completes the switch. The
      // pack row then shows 2.0.0, and the Tls selection carries over from 1.0.0.
      assertEquals(Collections.emptyList(), ui.migratePack(target));
      ui.endMigration(true);
      assertEquals("Acme.Net.2.0.0", pack("Acme.Net").getPackFullName());
      assertTrue(item(row("Middleware Tls")).isSelected());
      ui.ok();
      return null;
    });
    // After the second OK and task 13, the MCU lists only the migrated version.
    TestHost.plugin.getSpecificTask(13, null);
    assertEquals(Arrays.asList("Acme.Net.2.0.0"), MxSystem.getMxMcu().getAllThirdPartyIp());
  }
}
