package com.st.microxplorer.plugins.thirdparty;

import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.plugins.thirdparty.engine.DownloadThirdPartyThread;
import com.st.microxplorer.plugins.thirdparty.engine.IntegrityCheckThread;
import com.st.microxplorer.plugins.thirdparty.model.ThirdPartyModel;
import com.st.microxplorer.plugins.thirdparty.preferences.PackPreferences;
import com.st.microxplorer.updater.Updater;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

/**
 * Test fixture: points the host stand-in at a fresh temporary folder whose server folder holds
 * the test packs of src/test/resources/packs, and registers the Updater.
 */
public final class TestHost {
  private static Path root;
  /** The model of the plug-in that {@link #startPlugin()} started. */
  public static ThirdPartyModel model;

  private TestHost() {
  }

  /**
   * @return the new temporary root, holding repository, server, db and thirdparty folders
   */
  public static Path setUp() throws IOException, URISyntaxException {
    root = Files.createTempDirectory("thirdparty-test");
    System.setProperty("host.repository", root.resolve("repository").toString());
    System.setProperty("host.server", root.resolve("server").toString());
    System.setProperty("host.database", root.resolve("db").toString());
    System.setProperty("host.thirdparty", root.resolve("thirdparty").toString() + "/");
    Files.createDirectories(root.resolve("repository"));
    Files.createDirectories(root.resolve("db"));
    Files.createDirectories(root.resolve("thirdparty"));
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
    String[] parts = fullName.split("\\.", 3);
    String relative = parts[0] + "/" + parts[1] + "/" + parts[2];
    File installed = root.resolve("repository").resolve(relative).toFile();
    FileUtils.copyDirectory(root.resolve("server").resolve(relative).toFile(), installed);
    return installed.getPath();
  }

  /**
   * Starts the plug-in as the host does, waits until it has handled the result of its first
   * integrity check, then gives it a model the test can read ({@link #model}).
   */
  public static ThirdParty startPlugin() throws InterruptedException {
    ThirdParty plugin = new ThirdParty();
    MicroXplorer.getIMainFrame().getMainPanel().addPlugin(plugin);
    awaitThreads();
    model = new ThirdPartyModel(PackPreferences.getInstance());
    plugin.setModel(model);
    return plugin;
  }

  /** Waits for the integrity checks and downloads in progress. */
  public static void awaitThreads() throws InterruptedException {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread instanceof IntegrityCheckThread || thread instanceof DownloadThirdPartyThread) {
        thread.join(30000);
      }
    }
  }
}
