package com.st.microxplorer.plugins.thirdparty.engine;

import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugin.PluginView;
import com.st.microxplorer.plugins.thirdparty.xml.XmlPack;
import com.st.microxplorer.plugins.thirdparty.xml.XmlThirdPartyPack;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Compares the thirdparty database with the pack repository, the Updater and the integrated packs
 * folder on a background thread, then hands the list of failures to the engine as
 * "endCheckIntegrityThread". Each failure is a list [IntegrityCheckStatus, pack full name].
 */
public class IntegrityCheckThread extends Thread {

  private static final Logger LOGGER = Logger.getLogger(IntegrityCheckThread.class);

  /** Updater answer to task 21 for a pack it does not know. */
  private static final int PACK_UNKNOWN_BY_UPDATER = 9;

  private final Engine engine;

  /**
   * @param engine the engine that checks the database and receives the result
   */
  public IntegrityCheckThread(final Engine engine) {
    this.engine = engine;
  }

  @Override
  public void run() {
    LOGGER.debug("Starting integrity check Thread");
    // Built before the try so the finally block always has a list to send, empty or partial if a
    // step throws.
    final List<Object> failures = new ArrayList<>();
    try {
      final PluginView updater = getUpdater();
      List<String> installed = null;
      List<String> knownByUpdater = null;
      // Without an Updater nothing is known of the installed packs: the engine skips that check.
      if (updater != null) {
        // Task 23 must answer with the repository path as a String; any other type makes the cast
        // throw, and the engine then gets an empty list.
        installed = getInstalledPacks((String) updater.getSpecificTask(23, null));
        knownByUpdater = getPacksKnownByUpdater(updater);
      }
      // Thirdparty failures come first, then integrated ones; if the first call throws, the second
      // never runs.
      failures.addAll(engine.checkThirdPartyPacksIntegrity(installed, knownByUpdater));
      failures.addAll(engine.checkIntegratedPacksIntegrity(getIntegratedPacks()));
      LOGGER.info("Integrity check found " + failures.size() + " issues");
    } catch (Exception e) {
      // Only the message is logged; failures gathered before the exception are still sent by the
      // finally block.
      LOGGER.error("Integrity check failed: " + e.getMessage());
    } finally {
      // Sent on every path, from this background thread, so the engine always receives the end
      // event.
      engine.propertyChange(new PropertyChangeEvent(this, "endCheckIntegrityThread", null, failures));
    }
  }

  private static PluginView getUpdater() {
    PluginView updater = null;
    if (MicroXplorer.getIMainFrame() != null && MicroXplorer.getIMainFrame().getMainPanel() != null) {
      updater = MicroXplorer.getIMainFrame().getMainPanel().getPlugin("Updater");
    }
    if (updater == null) {
      LOGGER.warn("Updater not available: installed packs are not checked");
    }
    return updater;
  }

  /**
   * @param repositoryPath the pack repository
   * @return the full names of the <Vendor>/<Name>/<Version> folders that hold a .pdsc file, or null
   * when the repository cannot be read
   */
  private static List<String> getInstalledPacks(final String repositoryPath) {
    // A null path and a missing folder both give null, which the engine sees differently from an
    // empty list of installed packs.
    if (repositoryPath == null || !new File(repositoryPath).isDirectory()) {
      LOGGER.warn("Pack repository not found: installed packs are not checked");
      return null;
    }
    final List<String> packs = new ArrayList<>();
    for (File vendor : listFolders(new File(repositoryPath))) {
      for (File name : listFolders(vendor)) {
        for (File version : listFolders(name)) {
          // The match ignores case, so .PDSC counts too; a version folder without one is not
          // listed.
          final File[] pdscs = version.listFiles((dir, file) -> file.toLowerCase().endsWith(".pdsc"));
          if (pdscs != null && pdscs.length > 0) {
            // Folder names are joined with dots, e.g. Vendor/Name/1.0.0 gives Vendor.Name.1.0.0.
            packs.add(vendor.getName() + "." + name.getName() + "." + version.getName());
          }
        }
      }
    }
    return packs;
  }

  private static File[] listFolders(final File folder) {
    final File[] folders = folder.listFiles(File::isDirectory);
    // listFiles gives null when the folder cannot be read; an empty array makes the loops skip it.
    return folders == null ? new File[0] : folders;
  }

  /**
   * @return the third-party packs of the database that the Updater knows (task 21 is not 9)
   */
  private List<String> getPacksKnownByUpdater(final PluginView updater) {
    final List<String> packs = new ArrayList<>();
    for (XmlPack pack : engine.getPacks()) {
      if (pack instanceof XmlThirdPartyPack) {
        final String fullName = pack.getFullName();
        final Object status = updater.getSpecificTask(21, fullName);
        // Only the Integer 9 means unknown; null or any other answer counts the pack as known.
        if (!(status instanceof Integer) || ((Integer) status).intValue() != PACK_UNKNOWN_BY_UPDATER) {
          packs.add(fullName);
        }
      }
    }
    return packs;
  }

  /**
   * @return the base names of the integrated pack descriptions (*.vpdsc) of the MCU database, or
   * null when that folder cannot be read
   */
  private static List<String> getIntegratedPacks() {
    final String dataBasePath = MxSystem.getDataBasePath();
    if (dataBasePath == null) {
      return null;
    }
    // The folder is <database>/mcu/packs; listFiles gives null when it is missing or unreadable.
    final File[] files = Paths.get(dataBasePath, "mcu", "packs").toFile()
        .listFiles((dir, file) -> file.endsWith(Engine.VIRTUAL_PDSC_EXTENSION));
    if (files == null) {
      return null;
    }
    final List<String> packs = new ArrayList<>();
    for (File file : files) {
      final String fileName = file.getName();
      // The filter above guarantees the suffix, so cutting its length turns X plus extension into
      // X.
      packs.add(fileName.substring(0, fileName.length() - Engine.VIRTUAL_PDSC_EXTENSION.length()));
    }
    return packs;
  }
}
