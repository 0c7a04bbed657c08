/*
 * Writes a preferences file marked Disabled that lists the Base pack after the host is set up and
 * before the plug-in starts, so the file is read at start-up. Then checks that a new project does
 * not get the pack back, although the model still reports the pack as in the preferences.
 */
package com.st.microxplorer.plugins.thirdparty;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.st.microxplorer.mxsystem.MxSystem;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Preferences read at start that are disabled restore nothing.
 */
public class PreferencesDisabledTest {
  private static final String BASE = "Acme.Base.1.0.0";

  @Test
  public void disabledPreferencesRestoreNothing() throws Exception {
    Lifecycle.host(BASE);
    Files.write(TestHost.root.resolve("thirdparty/thirdparties_preferences.xml"),
        ("<PackPreferences Disabled=\"true\"><Pack Name=\"" + BASE + "\"/></PackPreferences>")
            .getBytes(StandardCharsets.UTF_8));
    Lifecycle.startPlugin();
    TestHost.newProject();
    Lifecycle.apply(BASE, "Log", true);
    // The second new project is where a restore from the preferences would show; the first one
    // only gives a project to select the component in.
    TestHost.newProject();
    assertTrue(TestHost.model.getPacks(BASE).isInPreferences());
    assertFalse(MxSystem.getMxMcu().getAllThirdPartyIp().contains(BASE));
  }
}
