package com.st.microxplorer.plugins.thirdparty;

import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugins.thirdparty.engine.DownloadThirdPartyThread;
import com.st.microxplorer.plugins.thirdparty.engine.IntegrityCheckThread;
import com.st.microxplorer.plugins.thirdparty.model.ModelComponent;
import com.st.microxplorer.plugins.thirdparty.model.ModelPack;
import com.st.microxplorer.plugins.thirdparty.model.ThirdPartyModel;
import com.st.microxplorer.plugins.thirdparty.preferences.PackPreferences;
import com.st.microxplorer.updater.Updater;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.commons.io.FileUtils;

/**
 * Test fixture: points the host stand-in at a fresh temporary folder whose server folder holds
 * the test packs of src/test/resources/packs, and registers the Updater.
 */
public final class TestHost {
  /** The temporary root of the last {@link #setUp()}. */
  public static Path root;
  /** The plug-in that {@link #startPlugin()} started. */
  public static ThirdParty plugin;
  /** The model of the plug-in that {@link #startPlugin()} started. */
  public static ThirdPartyModel model;

  private TestHost() {
  }

  /**
   * @return the new temporary root, holding repository, server, db and thirdparty folders
   */
  public static Path setUp() throws IOException, URISyntaxException {
    root = Files.createTempDirectory("thirdparty-test");
    // These properties are set before anything reads them, so every folder the host uses lies
    // under this run's root.
    System.setProperty("host.repository", root.resolve("repository").toString());
    System.setProperty("host.server", root.resolve("server").toString());
    System.setProperty("host.database", root.resolve("db").toString());
    System.setProperty("host.thirdparty", root.resolve("thirdparty").toString() + "/");
    Files.createDirectories(root.resolve("repository"));
    Files.createDirectories(root.resolve("db"));
    Files.createDirectories(root.resolve("thirdparty"));
    // The server folder starts with every test pack. The repository stays empty until install
    // copies a pack into it.
    FileUtils.copyDirectory(new File(TestHost.class.getResource("/packs").toURI()),
        root.resolve("server").toFile());
    MicroXplorer.getIMainFrame().getMainPanel().addPlugin(new Updater());
    return root;
  }

  /**
   * Installs a test pack in the repository, as the updater would.
   * @param fullName Vendor.Name.Version
   * @return the installed pack folder
   */
  public static String install(String fullName) throws IOException {
    File installed = folder("repository", fullName);
    FileUtils.copyDirectory(folder("server", fullName), installed);
    return installed.getPath();
  }

  /** @return the folder of a pack under the root ("repository", "server", "thirdparty"...) */
  public static File folder(String where, String pack) {
    // The limit of three keeps a dotted version whole: "Acme.Net.1.0.0" gives Acme/Net/1.0.0. A
    // name with fewer than two dots throws here.
    String[] parts = pack.split("\\.", 3);
    return root.resolve(where).resolve(parts[0]).resolve(parts[1]).resolve(parts[2]).toFile();
  }

  /**
   * Starts the plug-in as the host does, waits until it has handled the result of its first
   * integrity check, then gives it a model the test can read ({@link #model}).
   */
  public static ThirdParty startPlugin() throws InterruptedException {
    plugin = new ThirdParty();
    MicroXplorer.getIMainFrame().getMainPanel().addPlugin(plugin);
    // This wait comes before setModel, so the test's model is set only after the first check's
    // result was handled.
    awaitThreads();
    model = new ThirdPartyModel(PackPreferences.getInstance());
    plugin.setModel(model);
    return plugin;
  }

  /** Waits for the integrity checks and downloads in progress. */
  public static void awaitThreads() throws InterruptedException {
    // Threads are found by type among all live threads. Each gets at most 30 seconds, and a longer
    // one is left running without notice.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread instanceof IntegrityCheckThread || thread instanceof DownloadThirdPartyThread) {
        thread.join(30000);
      }
    }
  }

  /** Starts a new project on a Cortex-M4 MCU. */
  public static void newProject() {
    MxSystem.getMxSystem().startNewProject("STM32F407VGTx", "STM32F4", "STM32F407", Collections.singletonList("Cortex-M4"));
  }

  /** @return the model component of that pack, group and variant ("" for none) */
  public static ModelComponent component(String pack, String group, String variant) {
    for (ModelPack modelPack : model.getAllPacks()) {
      for (ModelComponent component : modelPack.getLeafComponents()) {
        if (modelPack.getFullName().equals(pack) && component.getGroup().equals(group)
            && component.getVariant().equals(variant)) {
          return component;
        }
      }
    }
    // Thrown instead of returning null, so a missing component fails the test at the lookup.
    throw new AssertionError(group + " not in " + pack);
  }
}
