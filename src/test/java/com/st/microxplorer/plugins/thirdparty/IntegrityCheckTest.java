/*
 * Checks the plug-in's pack integrity check, run at start-up and through Lifecycle.check, which
 * changes folders behind the plug-in and then waits for the repairs. One host and one started
 * plug-in serve the whole class, with two packs installed before start. status returns null for a
 * pack the engine no longer knows, so a null marks a pack removed from the list. A status of
 * NOT_DOWNLOADED marks a pack still known but no longer installed.
 */
package com.st.microxplorer.plugins.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.st.microxplorer.plugins.thirdparty.xml.SoftwarePackStatus;
import com.st.microxplorer.plugins.thirdparty.xml.XmlPack;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The integrity check, at start and with task 12, and the repair of each mismatch it finds.
 */
public class IntegrityCheckTest {
  private static final String BASE = "Acme.Base.1.0.0";
  private static final String NET2 = "Acme.Net.2.0.0";

  @BeforeClass
  public static void start() throws Exception {
    // Runs once for the class. Both packs are installed before the plug-in starts, so only the
    // start-up check can have added them.
    Lifecycle.start(BASE, NET2);
  }

  private static SoftwarePackStatus status(String pack) {
    XmlPack xmlPack = ThirdParty.getEngine().getSoftwarePack(pack);
    return xmlPack == null ? null : xmlPack.getStatus();
  }

  private static File modes(String pack) {
    // The mode file the plug-in keeps for a pack in its thirdparty folder.
    return new File(TestHost.folder("thirdparty", pack), pack + "_Modes.xml");
  }

  @Test
  public void startCheckAddsPacksInstalledBeforeStart() {
    assertEquals(SoftwarePackStatus.DOWNLOADED, status(BASE));
    assertTrue(modes(BASE).isFile());
  }

  @Test
  public void reinstalledPackIsRepopulatedFromItsCubeMxFiles() throws Exception {
    File cubeMx = new File(TestHost.root.toFile(), "cubemx");
    // The pack's thirdparty files are copied aside first, because the check deletes them once the
    // pack leaves the repository.
    FileUtils.copyDirectory(TestHost.folder("thirdparty", NET2), cubeMx);
    FileUtils.deleteDirectory(TestHost.folder("repository", NET2));
    Lifecycle.check();
    assertEquals("not installed any more", SoftwarePackStatus.NOT_DOWNLOADED, status(NET2));
    assertFalse(modes(NET2).exists());
    TestHost.install(NET2);
    // The saved files go back under the reinstalled pack's repository folder, where the next check
    // finds them and writes the mode file again.
    FileUtils.copyDirectory(cubeMx, new File(TestHost.folder("repository", NET2), "CubeMX"));
    Lifecycle.check();
    assertEquals(SoftwarePackStatus.DOWNLOADED, status(NET2));
    assertTrue(modes(NET2).isFile());
  }

  @Test
  public void packUnknownToTheUpdaterIsRemoved() throws Exception {
    String net3 = "Acme.Net.3.0.0";
    TestHost.install(net3);
    Lifecycle.check();
    assertEquals(SoftwarePackStatus.DOWNLOADED, status(net3));

    // Deleting both the installed copy and the server copy leaves the pack unknown everywhere, so
    // the check drops it from the list instead of marking it not downloaded.
    FileUtils.deleteDirectory(TestHost.folder("repository", net3));
    FileUtils.deleteDirectory(TestHost.folder("server", net3));
    Lifecycle.check();
    assertNull(status(net3));
  }

  @Test
  public void integratedPackIsAddedFromTheMcuPacksFolderAndKept() throws Exception {
    // A .vpdsc in the MCU packs folder is enough for the check to add the pack with the integrated
    // status.
    File vpdsc = TestHost.root.resolve("db/mcu/packs/Acme.Core.1.0.0.vpdsc").toFile();
    FileUtils.copyURLToFile(getClass().getResource("/lifecycle/Acme.Core.1.0.0.vpdsc"), vpdsc);
    Lifecycle.check();
    assertEquals(SoftwarePackStatus.DOWNLOADED_WITH_IPMODE_IPCONFIG, status("Acme.Core.1.0.0"));

    // the repair cannot remove an integrated pack, even once its file is gone
    assertTrue(vpdsc.delete());
    Lifecycle.check();
    assertEquals(SoftwarePackStatus.DOWNLOADED_WITH_IPMODE_IPCONFIG, status("Acme.Core.1.0.0"));
    // BASE is checked too, to show the repairs left the other packs as they were.
    assertEquals(SoftwarePackStatus.DOWNLOADED, status(BASE));
  }
}
