/*
 * Tests migrating a project from Net 1.0.0 to 3.0.0 on one plug-in started for the class with both
 * versions installed. Before each test, a new project selects Net 1.0.0's Tls component, which
 * sets MiddlewareJjTls to "true". After each test, Migration.reset clears the migration state so
 * it does not carry into the next test. Some tests go through the model's startMigration and then
 * accept or reject before applying with task 13. Others call Migration directly.
 */
package com.st.microxplorer.plugins.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcu.ThirdPartySw;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugins.thirdparty.model.ModelPack;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Migration of a pack in use to a newer major version, whose compatibility rules rename a
 * parameter (Tls became Ssl in Acme.Net 3.0.0).
 */
public class MigrationTest {
  private static final String NET1 = "Acme.Net.1.0.0";
  private static final String NET3 = "Acme.Net.3.0.0";

  @BeforeClass
  public static void start() throws Exception {
    Lifecycle.start(NET1, NET3);
  }

  /** A new project that uses the TLS component of Acme.Net 1.0.0. */
  @Before
  public void useNet1() {
    TestHost.newProject();
    // Applying through task 13 puts the pack into the project; its Tls value is what later tests
    // expect to be carried over or kept.
    Lifecycle.apply(NET1, "Tls", true);
  }

  @After
  public void endMigration() {
    Migration.reset();
  }

  private static ThirdPartySw ip(String pack) {
    return (ThirdPartySw) MxSystem.getMxMcu().getIP(pack);
  }

  @Test
  public void loadedProjectOffersTheNewerVersion() throws Exception {
    File file = new File(TestHost.root.toFile(), "net.ioc");
    // The project is saved and loaded again before the model is asked about migration.
    MxSystem.getMxSystem().saveProject(file.getPath());
    MxSystem.getMxSystem().loadProject(file.getPath());
    ModelPack pack = TestHost.model.getPacks(NET1);
    assertTrue(pack.canBeMigrated());
    // The first offered migration target is version 3.0.0.
    assertEquals("3.0.0", pack.getMigrationList().get(0).toString());
  }

  @Test
  public void acceptedMigrationReplacesThePackWithItsValuesCarriedOver() throws Exception {
    assertEquals(Collections.emptyList(), TestHost.model.startMigration(NET1, NET3));
    Migration.accept();
    // Drains earlier events so the check below sees only those fired while applying the migration.
    Lifecycle.events();
    // Task 13 applies the accepted migration to the project.
    TestHost.plugin.getSpecificTask(13, null);
    Mcu mcu = MxSystem.getMxMcu();
    assertFalse(mcu.getAllThirdPartyIp().contains(NET1));
    // The Tls value reappears under the Ssl parameter of the new pack.
    assertEquals("true", ip(NET3).getParameterValue("MiddlewareJjSsl", null));
    assertTrue(Lifecycle.events().contains("EventMcuRemoveThirdParty [" + NET1 + "]"));
  }

  @Test
  public void rejectedMigrationKeepsThePack() throws Exception {
    assertEquals(Collections.emptyList(), TestHost.model.startMigration(NET1, NET3));
    Migration.reject();
    TestHost.plugin.getSpecificTask(13, null);
    // After rejecting, applying adds no Net 3.0.0 IP and leaves the old pack with its value.
    assertNull(ip(NET3));
    assertEquals("true", ip(NET1).getParameterValue("MiddlewareJjTls", null));
  }

  @Test
  public void resetDropsAMigrationThatNeverStarted() throws Exception {
    Migration.create(NET1, NET3);
    Migration.reset();
    // A migration that was only created, never started, is not ongoing after reset.
    assertFalse(Migration.ongoing());
  }

  @Test
  public void majorMigrationWithoutTheRulesFails() throws Exception {
    // Created without going through the model's startMigration, the migration fails to start, and
    // its status mentions the parameter the rules rename.
    Migration.create(NET1, NET3);
    assertFalse(Migration.start());
    assertTrue(Migration.getStatus().toString().contains("MiddlewareJjTls"));
  }
}
