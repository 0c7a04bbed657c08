package com.st.microxplorer.plugins.thirdparty.preferences;

import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.mcu.ThirdPartySw;
import com.st.microxplorer.plugins.thirdparty.util.XmlFileManage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The packs the user keeps in preferences, to be applied again to new projects. The set of pack
 * full names and a disabled flag are saved in a small XML file beside the thirdparty database;
 * the IPs in use are kept for the running program only.
 */
public class PackPreferences {

  private static final Logger LOGGER = Logger.getLogger(PackPreferences.class);

  private static final String FILE_NAME = "thirdparties_preferences.xml";
  private static final String ROOT_TAG = "PackPreferences";
  private static final String PACK_TAG = "Pack";
  private static final String NAME_ATTRIBUTE = "Name";
  private static final String DISABLED_ATTRIBUTE = "Disabled";

  /**
   * Created lazily, under the class lock taken by getInstance.
   */
  private static PackPreferences instance = null;

  /**
   * A TreeSet keeps the names unique and sorted, so the saved file lists each pack once, in name
   * order.
   */
  private final Set<String> packs = new TreeSet<>();
  private final List<ThirdPartySw> ips = new ArrayList<>();
  private boolean disabled = false;

  /**
   * The file is read once; later changes to it are not seen by the running program.
   */
  private PackPreferences() {
    load();
  }

  /**
   * @return the preferences, read from their file on the first call
   */
  public static synchronized PackPreferences getInstance() {
    if (instance == null) {
      instance = new PackPreferences();
    }
    return instance;
  }

  /**
   * @return a copy of the IPs last given to {@link #saveIps(List)}
   */
  public synchronized List<ThirdPartySw> loadIps() {
    // A copy, so callers cannot change the kept list; the IP objects themselves are shared.
    return new ArrayList<>(ips);
  }

  /**
   * Keeps a copy of the given IPs for the running program.
   *
   * @param ipsInUse the third-party IPs in use
   */
  public synchronized void saveIps(List<ThirdPartySw> ipsInUse) {
    ips.clear();
    if (ipsInUse != null) {
      // A null list only clears the IPs.
      ips.addAll(ipsInUse);
    }
  }

  /**
   * Writes the preferred packs and the disabled flag to the preferences file.
   */
  public synchronized void savePacks() {
    final XmlFileManage xml = new XmlFileManage();
    final File file = getFile();
    // Creates the missing database folder; the result of mkdirs is not checked.
    file.getAbsoluteFile().getParentFile().mkdirs();
    // When the file cannot be created, nothing is written and nothing is logged.
    if (!xml.createXml(file.getPath(), "1.0")) {
      return;
    }
    xml.setRoot(ROOT_TAG, "");
    xml.saveRoot();
    final Document document = xml.getDocument();
    final Element root = xml.getRoot();
    // Written as "true" or "false" and read back with Boolean.parseBoolean.
    root.setAttribute(DISABLED_ATTRIBUTE, Boolean.toString(disabled));
    for (String pack : packs) {
      final Element element = document.createElement(PACK_TAG);
      element.setAttribute(NAME_ATTRIBUTE, pack);
      root.appendChild(element);
    }
    if (!xml.closeXml()) {
      LOGGER.error("Cannot save pack preferences in " + file);
    }
  }

  /**
   * Logs the preferred packs.
   */
  public synchronized void dumpPacks() {
    LOGGER.info("Pack preferences" + (disabled ? " (disabled)" : "") + ": " + packs);
  }

  /**
   * @return true when the preferences must not be applied to projects
   */
  public synchronized boolean isDisabled() {
    return disabled;
  }

  /**
   * @param packName a pack full name (Vendor.Name.Version)
   * @return true when that pack is in the preferences
   */
  public synchronized boolean hasPack(String packName) {
    return packs.contains(packName);
  }

  /**
   * Adds a pack to the preferences or takes it out.
   *
   * @param packFullName the pack full name (Vendor.Name.Version)
   * @param inPreferences true to keep the pack in the preferences
   */
  public synchronized void updatePack(String packFullName, boolean inPreferences) {
    if (inPreferences) {
      packs.add(packFullName);
    } else {
      packs.remove(packFullName);
    }
  }

  private void load() {
    final File file = getFile();
    // With no file yet, the preferences stay empty and enabled.
    if (!file.isFile()) {
      return;
    }
    final XmlFileManage xml = new XmlFileManage();
    if (xml.openXml(file.getPath()) && xml.getRoot() != null) {
      final Element root = xml.getRoot();
      // A missing attribute reads as an empty string, which parseBoolean takes as false.
      disabled = Boolean.parseBoolean(root.getAttribute(DISABLED_ATTRIBUTE));
      // getElementsByTagName finds Pack elements at any depth below the root.
      final NodeList nodes = root.getElementsByTagName(PACK_TAG);
      for (int i = 0; i < nodes.getLength(); i++) {
        final String name = ((Element) nodes.item(i)).getAttribute(NAME_ATTRIBUTE);
        // Pack elements without a name are skipped.
        if (!name.isEmpty()) {
          packs.add(name);
        }
      }
    } else {
      LOGGER.error("Cannot read pack preferences from " + file);
    }
  }

  private static File getFile() {
    return new File(MicroXplorer.getThirdPartyDataBaseInstallationPath(), FILE_NAME);
  }
}
