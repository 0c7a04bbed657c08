package com.st.microxplorer.plugins.thirdparty;

import com.st.ipmodeconfigmanager.xml.FilterComponent;
import com.st.ipmodeconfigmanager.xml.FilterDevice;
import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.plugins.thirdparty.xml.Components;
import com.st.microxplorer.plugins.thirdparty.xml.SoftwarePackStatus;
import com.st.microxplorer.plugins.thirdparty.xml.SupportedDevice;
import com.st.microxplorer.plugins.thirdparty.xml.ThirdPartyDb;
import com.st.microxplorer.plugins.thirdparty.xml.XmlIntegratedPack;
import com.st.microxplorer.plugins.thirdparty.xml.XmlPack;
import com.st.microxplorer.plugins.thirdparty.xml.XmlThirdPartyPack;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Wraps a ThirdPartyDb file stored under a folder path, tracking whether it is open.
 */
public class ThirdPartyApiDb {

  private final static Logger LOGGER = Logger.getLogger(ThirdPartyApiDb.class.getName());

  public static class PackCreationException extends Exception {

  }

  private String path = "";
  private final String fileName;
  private String dbName = "";
  private ThirdPartyDb db;
  private boolean dbOpen = false;

  /**
   * Constructor of the 3rd party Api that will load the database
   *
   * @param pathName the database file name
   * @param path the database folder, or null for the default installation path
   */
  public ThirdPartyApiDb(String pathName, String path) {
    this.fileName = pathName;
    db = new ThirdPartyDb();
    if (path == null) {
      this.path = MicroXplorer.getThirdPartyDataBaseInstallationPath();
    } else {
      this.path = path;
    }
    // The path always ends with a slash, so the file name can be appended directly.
    if (!this.path.endsWith("/")) {
      this.path += '/';
    }
    // Since a slash is always appended above, this branch is never taken for a non-null path.
    if (!this.path.isEmpty()) {
      // If the folder cannot be created, dbName stays empty and the open below is attempted on
      // that.
      if (createDbDirectory(this.path)) {
        dbName = this.path;
        dbName += pathName;
      }
    } else {
      dbName = pathName;
    }
    if (db.openDb(dbName)) {
      dbOpen = true;
    }
  }

  /**
   * Set a new 3rd party Db
   *
   * @param dbPath the db path
   */
  public void setDbPath(String dbPath) {
    // The previous db is saved-closed before a new one replaces it; dbOpen then tells whether the
    // new one opened.
    db.closeDb(true);
    db = new ThirdPartyDb();
    path = dbPath;
    if (!path.endsWith("/")) {
      path += '/';
    }
    if (!path.isEmpty()) {
      if (createDbDirectory(path)) {
        dbName = path;
        dbName += fileName;
      }
    } else {
      dbName = fileName;
    }
    dbOpen = db.openDb(dbName);
  }

  /**
   * Return the current third party db path
   *
   * @return a string corresponding to the database path
   */
  public String getPath() {
    return path;
  }

  /**
   * Return the current third party db file name
   *
   * @return a string corresponding to the database file name
   */
  public String getFileName() {
    return fileName;
  }

  /**
   * Check if the Db is opened
   *
   * @return a boolean corresponding to the database open state
   */
  public boolean isOpen() {
    return dbOpen;
  }

  /**
   * Try to open the Db
   *
   * @return a boolean corresponding to the database open state after the open
   * execution
   */
  public boolean open() {
    if (!dbOpen) {
      dbOpen = db.openDb(dbName);
    }
    return dbOpen;
  }

  /**
   * Update the softwae pack in the Db
   *
   * @param swPack the pack to be updated
   * @return a boolean corresponding to the success/failure of the update
   * execution
   */
  public synchronized boolean updateSoftwarePack(XmlPack swPack) {
    boolean result = false;
    if (dbOpen) {
      if (swPack != null) {
        result = db.updateSoftwarePack(swPack);
      }
    }
    return result;
  }

  /**
   * Find a software pack in the Db
   *
   * @param vendorName pack vendor name
   * @param name pack full name
   * @param version pack version
   * @return the pack to find
   */
  public XmlPack find(String vendorName, String name, String version) {
    XmlPack swPack = null;
    if (dbOpen) {
      swPack = db.getSoftwarePack(vendorName, name, version);
    }
    return swPack;
  }

  /**
   * Create an empty 3rd party pack
   *
   * @param vendorName pack vendor name
   * @param name pack full name
   * @param version pack version
   * @param isIntegrated true if the pack is an Integrated one, false otherwise
   * @return the created pack
   * @throws PackCreationException if the pack directory cannot be created
   */
  public XmlPack create(String vendorName, String name, String version, boolean isIntegrated) throws PackCreationException {
    XmlPack newPack = null;
    if (isIntegrated) {
      newPack = new XmlIntegratedPack(vendorName, name, version);
    } else {
      newPack = new XmlThirdPartyPack(vendorName, name, version);
      // Mode and config files are placed in path/vendor/name/version and named after the pack full
      // name, e.g. a pack named X gets X_Modes.xml and X_Configs.xml.
      File folder = Paths.get(path, vendorName, name, version).toFile();
      String newFileName = newPack.getFullName();
      newPack.setIpMode(new File(folder, newFileName + "_Modes.xml").toString());
      newPack.setIpConfig(new File(folder, newFileName + "_Configs.xml").toString());
      // Integrated packs get no folder; only third-party packs fail when the folder cannot be
      // made.
      if (!createSwPackDirectory(vendorName, name, version)) {
        throw new PackCreationException();
      }
    }
    return newPack;
  }

  /**
   * Remove the pack from the database
   *
   * @param swPack the pack to be removed
   * @return a boolean corresponding to the success/failure of the removal
   * execution
   */
  public boolean remove(XmlPack swPack) {
    boolean result = true;
    boolean updateDb = false;
    if (dbOpen) {
      SoftwarePackStatus state = swPack.getStatus();
      // Downgrades the download status one step; packs already not downloaded need no write,
      // unknown states report failure.
      switch (state) {
        case DOWNLOADED_WITH_IPMODE_IPCONFIG:
          swPack.setStatus(SoftwarePackStatus.MUST_BE_DOWNLOADED);
          updateDb = true;
          break;
        case MUST_BE_DOWNLOADED:
        case NOT_DOWNLOADED:
          break;
        case DOWNLOADED:
          swPack.setStatus(SoftwarePackStatus.NOT_DOWNLOADED);
          updateDb = true;
          break;
        default:
          result = false;
      }
      if (updateDb) {
        push(swPack);
        // A status change is saved by closing the db, which leaves it closed afterwards.
        result = close();
      }
    }
    return result;
  }

  /**
   * Remove the pack from the database
   *
   * @param vendorName pack vendor name
   * @param name pack full name
   * @param version pack version
   * @return a boolean corresponding to the success/failure of the removal
   * execution
   */
  public boolean removeSoftwarePackFromDatabase(String vendorName, String name, String version) {
    boolean result = false;
    if (dbOpen) {
      result = db.removeSwPackFromDb(vendorName, name, version);
      if (result) {
        // Files are deleted only after the database entry was removed successfully.
        removeDirectory(vendorName, name, version);
      }
    }
    return result;
  }

  /**
   * Add the supported device to the pack
   *
   * @param pack pack to update with the SupportedDevices
   * @param accept accepted device list
   * @param require required device list
   * @param deny denied device list
   */
  public void addSupportedDevices(XmlPack pack, List<FilterDevice> accept, List<FilterDevice> require, List<FilterDevice> deny) {
    SupportedDevice supportedDevice;
    if (pack != null) {
      supportedDevice = new SupportedDevice(pack.getFullName());
      if (accept != null) {
        supportedDevice.setAccecptList(accept);
      }
      if (require != null) {
        supportedDevice.setRequireList(require);
      }
      if (deny != null) {
        supportedDevice.setDenyList(deny);
      }
      pack.addSupportedDevice(supportedDevice);
    }
  }

  /**
   * Add the offered and dependency components to the pack
   *
   * @param pack pack to update with the Components
   * @param components list of offered components
   * @param hosts list of dependency components
   */
  public void addComponents(XmlPack pack, List<FilterComponent> components, List<FilterComponent> hosts) {
    Components c;
    if (pack != null) {
      c = new Components(pack.getFullName());
      if (components != null) {
        c.setOfferComponents(components);
      }
      if (hosts != null) {
        c.setDependencyComponents(hosts);
      }
      pack.addComponents(c);
    }
  }

  /**
   * Change the pack state to MustBeDownloaded
   *
   * @param swPack pack to change the state
   */
  public void setDownloadRequired(XmlPack swPack) {
    if (swPack != null) {
      swPack.setStatus(SoftwarePackStatus.MUST_BE_DOWNLOADED);
      // This writes even when the db is not open, unlike updateSoftwarePack.
      db.updateSoftwarePack(swPack);
    }
  }

  /**
   * Push the pack into the database according to its type
   *
   * @param swPack pack to be updated into the database
   * @return a boolean corresponding to the success/failure of the push
   * execution
   */
  public boolean push(XmlPack swPack) {
    boolean result = false;
    if (swPack != null) {
      result = db.addSoftwarePack(swPack);
    }
    return result;
  }

  /**
   * Update the pack in the database
   *
   * @param swPack pack to be updated
   */
  public void update(XmlPack swPack) {
    db.updateSoftwarePack(swPack);
  }

  /**
   * Save and close the current database
   *
   * @return a boolean corresponding to the success/failure of the close
   * execution
   */
  public boolean close() {
    boolean result = false;
    if (dbOpen) {
      result = db.saveDb();
      if (result) {
        result = db.closeDb(true);
      }
    }
    // Marked closed even when saving fails, so a later open reloads from file.
    dbOpen = false;
    return result;
  }

  /**
   * Get a list of 3rd party pack
   *
   * @return the list of 3rd party pack
   */
  public List<XmlThirdPartyPack> getThirdPartySoftwarePacks() {
    // Getters reopen the db lazily, since remove and close leave it closed.
    if (!dbOpen) {
      dbOpen = db.openDb(dbName);
    }
    List<XmlThirdPartyPack> swPackList = new ArrayList<>();
    swPackList.addAll(db.getThirdPartySoftwarePacks());
    return swPackList;
  }

  /**
   * Get a list of integrated pack
   *
   * @return the list of integrated pack
   */
  public List<XmlIntegratedPack> getIntegratedSoftwarePacks() {
    if (!dbOpen) {
      dbOpen = db.openDb(dbName);
    }
    List<XmlIntegratedPack> swPackList = new ArrayList<>();
    swPackList.addAll(db.getIntegratedSoftwarePacks());
    return swPackList;
  }

  /**
   * Get a list of all software packs (third party packs and integrated)
   *
   * @return the list of all packs
   */
  public List<XmlPack> getAllSoftwarePacks() {
    List<XmlPack> packList = new ArrayList<>();
    if (!dbOpen) {
      dbOpen = db.openDb(dbName);
    }
    packList.addAll(db.getAllSoftwarePacks());
    return packList;
  }

  /**
   * Get a list of all software packs (third party packs and integrated)
   *
   * @param mcu the mcu to apply filtering
   * @return the list of all packs
   */
  public List<XmlPack> getAllSoftwarePacks(Mcu mcu) {
    List<XmlPack> packList = new ArrayList<>();
    List<XmlPack> mcuPackList = new ArrayList<>();
    if (!dbOpen) {
      dbOpen = db.openDb(dbName);
    }
    packList.addAll(db.getAllSoftwarePacks());
    mcuPackList.addAll(processFiltering(packList, mcu));
    return mcuPackList;
  }

  /**
   * Remove the associated folder for the current 3rd party pack
   *
   * @param vendorName the vendor name of the instance
   * @param name the name of the instance
   * @param version the version name of the instance
   */
  public void removeDirectory(String vendorName, String name, String version) {
    // Deletes the version folder, then the name and vendor folders only if they became empty.
    File vendorFolder = Paths.get(path, vendorName).toFile();
    if (vendorFolder.exists()) {
      File nameFolder = new File(vendorFolder, name);
      if (nameFolder.exists()) {
        File versionFolder = new File(nameFolder, version);
        if (versionFolder.exists()) {
          FileUtils.deleteQuietly(versionFolder);
        }
        // listFiles returns null when the folder cannot be listed, which would throw here.
        if (nameFolder.listFiles().length == 0) {
          FileUtils.deleteQuietly(nameFolder);
        }
      }
      if (vendorFolder.listFiles().length == 0) {
        FileUtils.deleteQuietly(vendorFolder);
      }
    }
  }

  /**
   * Create the database directory
   *
   * @param name database path
   * @return a boolean corresponding to the success/failure of directory
   * creation execution
   */
  private boolean createDbDirectory(String name) {
    boolean result = true;
    File theDir = new File(name);
    if (!theDir.exists()) {
      result = false;
      try {
        result = theDir.mkdirs();
      } catch (SecurityException se) {
        LOGGER.error(se.getMessage());
      }
    }
    return result;
  }

  /**
   * Create the associated folder for the current 3rd party pack
   *
   * @param vendorName the vendor name of the Instance
   * @param name the name of the Instance
   * @param version the version name of the Instance
   * @return a boolean corresponding to the success/failure of instance
   * directory creation execution
   */
  public boolean createSwPackDirectory(String vendorName, String name, String version) {
    boolean result;
    File target_file = Paths.get(path, vendorName, name, version).toFile();
    try {
      if (!target_file.exists()) {
        result = target_file.mkdirs();
      } else {
        result = true;
      }
    } catch (SecurityException se) {
      result = false;
    }
    return result;
  }

  /**
   * Process the filtering of a list of pack according to an MCU
   *
   * @param packList list of pack to filter
   * @param mcu filtering context
   * @return the list of packs matching the MCU
   */
  private List<XmlPack> processFiltering(List<XmlPack> packList, Mcu mcu) {
    List<XmlPack> listFiltered = new ArrayList<>();
    String vendor = "";
    String subFamily = "";
    String family = "";
    String name = "";
    Iterator<XmlPack> it;
    List<String> cores = new ArrayList<>();
    if (mcu != null) {
      // Vendor filter value used when matching packs against an STM32 MCU.
      vendor = "STMicroelectronics:13";
      family = mcu.getFamily();
      subFamily = mcu.getMcuSubFamily();
      cores = mcu.getCores();
      name = mcu.getName();
    }

    boolean returnEmptyList = false;
    // For these families vendor, subfamily and name are cleared so packs are matched on family and
    // cores only.
    if ((family.contains("STM32MP1"))) {
      vendor = "";
      subFamily = "";
      name = "";
    } else if (family.contains("STM32H7")) {
      // Multi-core H7 parts and L5 parts with TrustZone enabled get no packs at all.
      if (cores.size() > 1) {
        returnEmptyList = true;
      } else {
        vendor = "";
        subFamily = "";
        name = "";
      }
    } else if (family.contains("STM32L5")) {
      if (mcu != null && mcu.getTrustZoneEnable()) {
        returnEmptyList = true;
      } else {
        vendor = "";
        subFamily = "";
        name = "";
      }
    }
    if (!returnEmptyList) {
      // With no cores known, including a null mcu, every pack is returned unfiltered.
      if (cores.isEmpty()) {
        listFiltered.addAll(packList);
      } else {
        it = packList.iterator();
        XmlPack softwarePack;
        while (it.hasNext()) {
          softwarePack = it.next();
          if (softwarePack.isVerified(vendor, cores, family, subFamily, name)) {
            listFiltered.add(softwarePack);
          }
        }
      }
    }
    return listFiltered;
  }

}
