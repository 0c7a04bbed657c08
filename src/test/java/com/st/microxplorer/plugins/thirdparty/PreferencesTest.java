/*
 * Tests how preferred packs are restored and saved, on one plug-in started for the class with the
 * Base pack installed. Before each test, a new project selects the Log component and marks the
 * pack as preferred. After each test the preference is dropped again, so a test that changes or
 * saves it does not affect the next.
 */
package com.st.microxplorer.plugins.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.st.microxplorer.mcu.ThirdPartySw;
import com.st.microxplorer.mxsystem.MxSystem;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Packs kept in the preferences: restored into new projects, saved on exit.
 */
public class PreferencesTest {
  private static final String BASE = "Acme.Base.1.0.0";
  private static final String LOG = "BaseLibCcUtilityJjLog";

  @BeforeClass
  public static void start() throws Exception {
    Lifecycle.start(BASE);
  }

  /** A new project that uses the Log component of Acme.Base, kept in the preferences. */
  @Before
  public void useBase() {
    TestHost.newProject();
    Lifecycle.apply(BASE, "Log", true);
    TestHost.model.updatePackPreference(BASE, true);
  }

  @After
  public void dropPreference() {
    TestHost.model.updatePackPreference(BASE, false);
  }

  private static ThirdPartySw ip() {
    return (ThirdPartySw) MxSystem.getMxMcu().getIP(BASE);
  }

  @Test
  public void preferredPackInUseIsRestoredInANewProject() {
    // Drains older events so the add event checked below comes from this new project.
    Lifecycle.events();
    TestHost.newProject();
    // The Log value selected in the earlier project comes back in the new one.
    assertEquals("true", ip().getParameterValue(LOG, null));
    assertTrue(Lifecycle.events().contains("EventMcuAddThirdParty [" + BASE + "]"));
  }

  @Test
  public void packOutOfThePreferencesIsNotRestored() {
    // Dropping the preference before the new project is created means there is nothing to restore.
    TestHost.model.updatePackPreference(BASE, false);
    TestHost.newProject();
    assertFalse(MxSystem.getMxMcu().getAllThirdPartyIp().contains(BASE));
  }

  @Test
  public void preferredPackAlreadyInTheProjectIsLeftAsItIs() {
    TestHost.newProject();
    // Firing the project-change event again, while the restored pack is already there, must leave
    // its modes as set.
    MxSystem.getMxSystem().firePropertyChange("EventMxSystemChangeProject", null, null);
    // a restored IP would start with its modes off
    assertFalse(ip().getAllModesSet().isEmpty());
  }

  @Test
  public void exitSavesThePreferredPacks() throws Exception {
    // exit writes the preferences file read below.
    TestHost.plugin.exit();
    // ISO-8859-1 maps every byte to one char, so reading the file cannot fail on its encoding
    // before the name check.
    String saved = new String(Files.readAllBytes(TestHost.root.resolve("thirdparty/thirdparties_preferences.xml")),
        StandardCharsets.ISO_8859_1);
    assertTrue(saved, saved.contains("Name=\"" + BASE + "\""));
  }
}
