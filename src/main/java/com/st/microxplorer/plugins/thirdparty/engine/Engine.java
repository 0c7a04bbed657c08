/*
 * Manages the database of software packs (third-party and integrated) through one shared
 * ThirdPartyApiDb, as a lazily created singleton. It finds packs by their vendor.name.version full
 * name and adds them from repository folders or descriptor files. It also populates, labels,
 * denies and removes packs, and compares the database against lists from the updater and the MCU
 * packs folder. Dependency solving rebuilds offer and dependency maps from every non-denied pack
 * and runs them through DependencySolver. The updater plugin and the solver are fetched on first
 * need and then kept. Events from the population and integrity-check work are passed on to
 * listeners through parentSignal.
 */
package com.st.microxplorer.plugins.thirdparty.engine;

import com.st.ipmodeconfigmanager.engine.ConditionMgr;
import com.st.ipmodeconfigmanager.engine.TaxonomyMgr;
import com.st.ipmodeconfigmanager.xml.FilterComponent;
import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugin.PluginView;
import com.st.microxplorer.plugin.PluginViewConstants;
import com.st.microxplorer.plugins.thirdparty.ThirdPartyApiDb;
import com.st.microxplorer.plugins.thirdparty.util.EngineException;
import com.st.microxplorer.plugins.thirdparty.util.MigrationVersion;
import com.st.microxplorer.plugins.thirdparty.util.SwPackException;
import com.st.microxplorer.plugins.thirdparty.xml.Components;
import com.st.microxplorer.plugins.thirdparty.xml.SoftwarePackStatus;
import com.st.microxplorer.plugins.thirdparty.xml.XmlIntegratedPack;
import com.st.microxplorer.plugins.thirdparty.xml.XmlPack;
import com.st.microxplorer.plugins.thirdparty.xml.XmlThirdPartyPack;
import com.st.microxplorer.util.VersionDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * As a PropertyChangeListener the engine only passes "endCheckIntegrityThread" events on to its
 * own listeners; every other property name is ignored.
 */
public class Engine implements PluginViewConstants, PropertyChangeListener {
  private static final Logger LOGGER = LogManager.getLogger(Engine.class);

  private static final Pattern VALID_PACK_NAME_PATTERN = Pattern.compile("\\S+\\.\\S+\\.\\S+");

  /**
   * Appended to an integrated pack name to locate its descriptor under integratedPackFolder, e.g.
   * "ST.Foo.1.0" becomes "ST.Foo.1.0.vpdsc".
   */
  public static final String VIRTUAL_PDSC_EXTENSION = ".vpdsc";

  private static final String XML_THIRDPARTY_DATABASE_FILENAME = "thirdparties_db.xml";

  /**
   * Filled by create() on the first getInstance call and returned unchanged afterwards.
   */
  private static Engine engine = null;

  private final ThirdPartyApiDb thirdPartyApiDb;

  private final ConditionMgr conditionMgr;
  private final TaxonomyMgr taxonomyManager;
  /**
   * Null until getUpdaterPlugin finds the "Updater" plugin; create() passes null, so the first
   * method that needs it looks it up from the main frame.
   */
  private PluginView updater = null;
  /**
   * populateSwPack starts a population thread only while this is 0 and sets it to 2 before
   * starting; it returns to 0 only through setMainStatus.
   */
  private int mainStatus = 0;

  /**
   * Obtained from DependencySolver.getInstance on the first updateDependency; before that
   * getDependency returns an empty map.
   */
  private DependencySolver solver = null;

  /**
   * Carries "endCheckIntegrityThread" and "endPopulateThread" events to listeners added through
   * addPropertyChangeListener.
   */
  private final PropertyChangeSupport parentSignal;
  private final File integratedPackFolder;

  /**
   * This constructor shall not be called directly
   *
   */
  Engine(ThirdPartyApiDb thirdPartyApiDb,
      ConditionMgr conditionMgr,
      TaxonomyMgr taxonomyManager,
      String dbPath,
      PluginView updater) {
    this.thirdPartyApiDb = thirdPartyApiDb;
    this.conditionMgr = conditionMgr;
    this.taxonomyManager = taxonomyManager;
    this.updater = updater;

    this.parentSignal = new PropertyChangeSupport(this);
    
    // Integrated pack descriptors live under <dbPath>/mcu/packs; with dbPath "/db" this is
    // "/db/mcu/packs".
    this.integratedPackFolder = Paths.get(dbPath, "mcu", "packs").toFile();
  }
  
  public static Engine getInstance() {
    if(engine == null) {
      engine = create();
    }
    return engine;
  }

  /**
   * check if cube mx files (ip mode, ip config) are present
   *
   * @param swPack the sw pack name in vendor.name.version format
   * @return true if the file exists and false otherwise
   */
  public boolean checkCubeMxFilesPresence(String swPack) {
    // Both the ip mode file and the ip config file must exist and not be directories. The config
    // file is checked only when the mode file passed. An invalid or unknown name, or an integrated
    // pack, is logged and yields false.
    try {
      boolean result = false;
      XmlThirdPartyPack sw = getThirdPartyPack(swPack);
      String ipMode = sw.getIpMode();
      String ipConfig = sw.getIpConfig();
      File file = new File(ipMode);
      if (file.exists() && !file.isDirectory()) {
        result = true;
      }
      if (result) {
        result = false;
        file = new File(ipConfig);
        if (file.exists() && !file.isDirectory()) {
          result = true;
        }
      }
      return result;
    } catch (EngineException | SwPackException e) {
      LOGGER.error("setPopulateState : invalid pack name : " + swPack);
    }
    return false;
  }

  /**
   * Copies <repository>/<vendor>/<name>/<version>/CubeMX/<swPack>_Modes.xml and _Configs.xml over
   * the pack's ipMode and ipConfig paths. Both copies are attempted even if the first fails, and
   * the result is false if either fails. For vendor V, name N, version 1.0 and repository /r, the
   * modes file comes from /r/V/N/1.0/CubeMX/<swPack>_Modes.xml.
   */
  public boolean copyCubeMxFiles(String swPack) {
    boolean result = true;
    try {
      XmlThirdPartyPack sw = getThirdPartyPack(swPack);
      String ipMode = sw.getIpMode();
      String ipConfig = sw.getIpConfig();
      // Empty when the updater cannot be obtained, in which case Paths.get resolves the sources
      // relative to the working directory.
      String path = getAbsoluteThirdPartyRepositoryPath();

      File source = Paths.get(path, sw.getVendor(), sw.getName(), sw.getVersion(), "CubeMX/", swPack + "_Modes.xml")
          .toFile();

      File dest = new File(ipMode);
      if (!copyFile(source, dest)) {
        LOGGER.error("cannot copy files for sw pack name : " + swPack);
        result = false;
      }

      source = Paths.get(path, sw.getVendor(), sw.getName(), sw.getVersion(), "CubeMX/", swPack + "_Configs.xml")
          .toFile();

      dest = new File(ipConfig);

      if (!copyFile(source, dest)) {
        LOGGER.error("cannot copy files for sw pack name : " + swPack);
        result = false;
      }

    } catch (EngineException | SwPackException e) {
      LOGGER.error("cannot copy CubeMX files: " + e.getMessage());
      return false;
    }
    return result;
  }

  /*
   *
   * set the inner database file
   *
   * @param dbPath
   */
  public void setDbPath(String dbPath) {
    thirdPartyApiDb.setDbPath(dbPath);
  }

  public void setMainStatus(int status) {
    mainStatus = status;
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    parentSignal.addPropertyChangeListener(l);
  }

  /**
   * Returns the database list as is, so denied packs are included, unlike getAllSoftwarePacks.
   */
  public List<XmlPack> getPacks() {
    return thirdPartyApiDb.getAllSoftwarePacks();
  }

  /**
   * A null MCU is rejected with INVALID_PARAMETER; the packs for a valid one are copied into a new
   * list the caller may modify.
   */
  public List<XmlPack> getPacksForMcu(Mcu mcu) throws EngineException {
    List<XmlPack> availableSwPackForMcu = new ArrayList<>();
    if (mcu == null) {
      throw new EngineException(EngineStatus.INVALID_PARAMETER);
    }
    availableSwPackForMcu.addAll(thirdPartyApiDb.getAllSoftwarePacks(mcu));
    return availableSwPackForMcu;
  }

  /**
   * Collects the full names of packs whose label is not exactly "deny". processDenied sets that
   * label, so denied packs drop out of everything built on this list: offer and dependency maps,
   * dependency updates and setLabel.
   */
  public List<String> getAllSoftwarePacks() {
    List<String> allSwPack = new ArrayList<>();

    List<XmlPack> allThirdParties = thirdPartyApiDb.getAllSoftwarePacks();

    for (XmlPack pack : allThirdParties) {
      if (!pack.getLabel().contentEquals("deny")) {
        allSwPack.add(pack.getFullName());
      }
    }

    return allSwPack;
  }

  /**
   * Keeps only third-party packs for the MCU with the same vendor and name whose version is
   * strictly higher than the origin, one entry per version string. With origin 1.0 and available
   * 1.0, 1.2, 1.2, 2.0 the result holds 1.2 and 2.0.
   */
  public List<MigrationVersion> getNextPackVersions(Mcu mcu, XmlThirdPartyPack originPack) {
    List<MigrationVersion> versions = new ArrayList<>();

    // prepare filter for find process
    Set<String> processedVersion = new HashSet<>();
    // all found pack must have the same vendor and name
    String vendor = originPack.getVendor();
    String name = originPack.getName();
    // we search only pack with higher version
    VersionDescriptor originaPackVersion = originPack.getVersionDescriptor();

    for (XmlPack targetPack : thirdPartyApiDb.getAllSoftwarePacks(mcu)) {
      if (targetPack instanceof XmlThirdPartyPack // secondary check
          && targetPack.getVendor().contentEquals(vendor) && targetPack.getName().contentEquals(name)) {
        final String targetPackVersion = targetPack.getVersion();
        if (!processedVersion.contains(targetPackVersion)) {
          if (originaPackVersion.isLowerThan(targetPack.getVersionDescriptor())) {
            versions.add(new MigrationVersion((XmlThirdPartyPack) targetPack, originaPackVersion));
          }
          // update filter
          processedVersion.add(targetPackVersion);
        }
      }
    }
    return versions;
  }

  /**
   * Never returns null: a malformed name raises EngineException INVALID_PACK_NAME, and a
   * well-formed but unknown name raises SwPackException PACK_IS_MISSING. Both third-party and
   * integrated packs are returned.
   */
  public XmlPack getPack(String swPackName) throws SwPackException, EngineException {
    XmlPack swPack = null;
    if (isValidPackName(swPackName)) {
      swPack = getSoftwarePack(swPackName);
      if (swPack == null) {
        throw new SwPackException(swPackName, EngineStatus.PACK_IS_MISSING);
      }
    } else {
      throw new EngineException(EngineStatus.INVALID_PACK_NAME);
    }
    return swPack;
  }

  private boolean isValidPackName(String swPackName) {
    return VALID_PACK_NAME_PATTERN.matcher(swPackName).matches();
  }

  /**
   * An integrated pack with this name is reported as PACK_IS_MISSING, the same as an absent one,
   * because only XmlThirdPartyPack instances are returned.
   */
  public XmlThirdPartyPack getThirdPartyPack(String swPackName) throws SwPackException, EngineException {
    XmlPack swPack = null;
    if (isValidPackName(swPackName)) {
      swPack = getSoftwarePack(swPackName);
      if (swPack instanceof XmlThirdPartyPack) {
        return (XmlThirdPartyPack) swPack;
      } else {
        throw new SwPackException(swPackName, EngineStatus.PACK_IS_MISSING);
      }
    } else {
      throw new EngineException(EngineStatus.INVALID_PACK_NAME);
    }
  }

  /**
   * Same rules as the single-argument form, but the search covers only the packs listed for the
   * given MCU.
   */
  public XmlThirdPartyPack getThirdPartyPack(Mcu mcu, String swPackName) throws SwPackException, EngineException {
    XmlPack swPack = null;
    if (isValidPackName(swPackName)) {
      swPack = getSoftwarePack(mcu, swPackName);
      if (swPack instanceof XmlThirdPartyPack) {
        return (XmlThirdPartyPack) swPack;
      } else {
        throw new SwPackException(swPackName, EngineStatus.PACK_IS_MISSING);
      }
    } else {
      throw new EngineException(EngineStatus.INVALID_PACK_NAME);
    }
  }

  /**
   * Rebuilds offer and dependency maps from all non-denied packs and clears the matching
   * components left by a previous run. It then reseeds the solver and lets it compute matches pack
   * by pack, saving each pack for which the solver asks for an update. The returned value is the
   * one set while handling the last pack in the list.
   */
  public synchronized boolean updateDependency() {
    boolean bRes = true;
    Map<Long, FilterComponent> offer = null;
    Map<Long, FilterComponent> dependency = null;
    List<String> softwarePackList = null;
    XmlPack swPack;

    if (solver == null) {
      solver = DependencySolver.getInstance();
    }

    // Both maps are keyed by component id; when two packs carry the same id, the pack later in the
    // list replaces the earlier one.
    offer = buildOfferDb();

    dependency = buildDependencyDb();

    // purge matching components
    Set<Long> set = dependency.keySet();
    for (Long l : set) {
      // Each dependency's matching list is emptied so results from an earlier run do not pile up
      // with the new ones.
      FilterComponent f = dependency.get(l);
      f.clearMatchingCmp();
    }

    // The offers and dependencies are cleared, keeping the parsers that hold the selected
    // solutions, and then seeded; computeMatchingComponent below works on this state.
    solver.getOffer().clear();
    solver.getDependency().clear();

    solver.initComponent(offer);
    solver.initDependency(dependency);

    softwarePackList = getAllSoftwarePacks();

    LOGGER.info("softwarePackList size : " + softwarePackList.size());
    swPack = null;
    for (String s : softwarePackList) {
      try {
        swPack = getSoftwarePack(s);
      } catch (Exception e) {
        LOGGER.error("Invalid sw pack name : " + s);
      }

      if (swPack != null) {
        // A true result means the solver changed the pack and it must be written back; false
        // leaves the database untouched.
        bRes = solver.computeMatchingComponent(swPack);
        if (bRes) {
          LOGGER
          .info("compute dependency for SwPack " + swPack.getName() + " have been done, and update is requested");
          // Written through updateSwPack, which opens the database when needed and leaves it open.
          bRes = updateSwPack(swPack);
        } else {
          LOGGER
          .info("compute dependency for SwPack " + swPack.getName() + " have been done, no update is requested");
          bRes = true;
        }
      }
    }
    return bRes;
  }

  /**
   * Requests updater task 25 for each pack name in order. A missing updater or any exception is
   * logged and skips the remaining packs, but the callback always runs from the finally block.
   */
  public void downloadSoftwarePack(List<String> swPacks, Runnable callback) {
    try {
      if (updater == null) {
        getUpdaterPlugin();
      }

      for (String pack : swPacks) {
        updater.getSpecificTask(25, pack);
      }
    } catch (Exception e) {
      LOGGER.error(e.getMessage());
    } finally {
      callback.run();
    }
  }

  /**
   * Status goes to 2 before the thread starts, so a second call made before setMainStatus(0) fails
   * with INVALID_STATE instead of starting a parallel population.
   */
  public void populateSwPack(List<String> swPackList) throws EngineException {
    if (mainStatus == 0) {
      final PopulateThirdPartyThread populateThread = new PopulateThirdPartyThread(this, swPackList);
      mainStatus = 2;
      populateThread.start();
    } else {
      throw new EngineException(EngineStatus.INVALID_STATE);
    }
  }

  /**
   * Labels every non-denied third-party pack: "true" with the map value as label version when its
   * name is a key, otherwise "false" with the label version left unchanged. Each third-party pack
   * is saved and listed. Integrated packs are skipped silently and unknown names are logged. The
   * database is closed at the end even if it was already open on entry.
   */
  public List<String> setLabel(Map<String, String> swPackLabel) {
    XmlPack sw;
    String labelVersion;
    List<String> swPackUpdated = new ArrayList<>();
    boolean hasLabel = false;
    String label = null;

    if (!thirdPartyApiDb.isOpen()) {
      thirdPartyApiDb.open();
    }
    List<String> swPackNames = getAllSoftwarePacks();
    Set<String> swPackNamesWithLabel = swPackLabel.keySet();
    for (String swPackName : swPackNames) {
      hasLabel = false;
      label = "false";
      if (swPackNamesWithLabel.contains(swPackName)) {
        hasLabel = true;
        label = "true";
      }
      sw = getSoftwarePack(swPackName);

      if (sw instanceof XmlThirdPartyPack) {
        XmlThirdPartyPack tp = (XmlThirdPartyPack) sw;
        tp.setLabel(label);
        if (hasLabel) {
          labelVersion = swPackLabel.get(swPackName);
          tp.setLabelVersion(labelVersion);
        }
        swPackUpdated.add(swPackName);
        updateSwPack(sw);
      } else {
        if (sw instanceof XmlIntegratedPack) {
          // label not set on integrated components
        } else {
          LOGGER.error("Engine setLabel : invalid pack name : " + swPackName);
        }

      }
    }
    thirdPartyApiDb.close();
    return swPackUpdated;
  }

  /**
   * Sets label "false" on each named third-party pack and saves it, leaving the label version
   * unchanged. Malformed, unknown or integrated names are logged and skipped. The database is
   * closed on return.
   */
  public List<String> removeLabel(List<String> swPackNames) {
    XmlThirdPartyPack sw;
    List<String> swPackUpdated = new ArrayList<>();
    String label = "false";

    if (!thirdPartyApiDb.isOpen()) {
      thirdPartyApiDb.open();
    }

    for (String swPackName : swPackNames) {

      try {
        sw = getThirdPartyPack(swPackName);
        sw.setLabel(label);
        swPackUpdated.add(swPackName);
        updateSwPack(sw);
      } catch (EngineException | SwPackException e) {
        LOGGER.error("Engine removeLabel : invalid pack name : " + swPackName);
      }
    }
    thirdPartyApiDb.close();
    return swPackUpdated;
  }

  /**
   * Any known pack, third-party or integrated, gets the label "deny" and is saved; afterwards
   * getAllSoftwarePacks no longer lists it. Unknown names are logged. getSoftwarePack searches all
   * packs, so denying an already denied pack still counts as updated.
   */
  public List<String> processDenied(List<String> deniedTpList) {
    XmlPack sw;
    List<String> swPackUpdated = new ArrayList<>();

    if (!thirdPartyApiDb.isOpen()) {
      thirdPartyApiDb.open();
    }

    for (String swPackName : deniedTpList) {

      sw = getSoftwarePack(swPackName);
      if (sw != null) {
        sw.setLabel("deny");
        swPackUpdated.add(swPackName);
        updateSwPack(sw);
      } else {

        LOGGER.error("Engine processDenied : invalid pack name : " + swPackName);
      }

    }
    thirdPartyApiDb.close();
    return swPackUpdated;

  }

  /**
   * Returns a copy of the solver's dependency map, so callers may change it; it is empty before
   * the first updateDependency.
   */
  public Map<Long, FilterComponent> getDependency() {
    Map<Long, FilterComponent> dependency = new HashMap<Long, FilterComponent>();
    if (solver != null) {
      dependency.putAll(solver.getDependency());
    }
    return dependency;
  }

  /**
   * Returns the solver's component for the id, or a new empty FilterComponent when the solver has
   * none. It relies on the solver having been obtained by updateDependency.
   */
  public FilterComponent getOffer(Long id) {
    FilterComponent filterComponent = new FilterComponent();
    if (solver.getOffer(id) != null)
      filterComponent = solver.getOffer(id);
    return filterComponent;
  }

  public synchronized boolean close() {
    return thirdPartyApiDb.close();
  }
  
  /**
   * Compares the integrated packs in the database with the names found in the MCU packs folder in
   * both directions. Each mismatch is added as a two-item list [status, name]. With database {A,
   * B} and folder {B, C} the result is [NOT_IN_MCU_PACKS_FOLDER, A] and [NOT_IN_DATABASE, C]. A
   * null argument returns an empty list without opening the database.
   */
  public List<Object> checkIntegratedPacksIntegrity(List<String> packsFoundInMcuDb) {
    List<Object> failingPackList = new ArrayList<>();
    List<String> fullQualifiedNameList = new ArrayList<>();
    if (packsFoundInMcuDb != null) {
      if (!thirdPartyApiDb.isOpen()) {
        thirdPartyApiDb.open();
      }
      List<XmlIntegratedPack> integratedPacks = thirdPartyApiDb.getIntegratedSoftwarePacks();
      for (XmlIntegratedPack pack : integratedPacks) {
        final String packFullName = pack.getFullName();
        fullQualifiedNameList.add(packFullName);
        if (!packsFoundInMcuDb.contains(packFullName)) {
          addPackToFailingPacksList(packFullName, IntegrityCheckStatus.INTEGRATED_PACK_NOT_IN_MCU_PACKS_FOLDER,
              failingPackList);
        }
      }
            
      // Second pass: names in the folder that no integrated database entry produced.
      for (String packName : packsFoundInMcuDb) {
        if (!fullQualifiedNameList.contains(packName)) {
          addPackToFailingPacksList(packName, IntegrityCheckStatus.INTEGRATED_PACK_NOT_IN_DATABASE, failingPackList);
        }
      }
    }
    
    return failingPackList;
  }
  
  
  /**
   * Checks every third-party pack in the database against the updater's installed and known lists,
   * then reports installed packs the database does not know. If either list is null, nothing is
   * checked and the result is empty.
   */
  public List<Object> checkThirdPartyPacksIntegrity(List<String> packsInstalledInUpdater, List<String> packsInUpdaterDatabase) {
    List<Object> failingPackList = new ArrayList<>();
    List<String> packsInThirdPartyDatabase = new ArrayList<>();
    if (packsInstalledInUpdater != null && packsInUpdaterDatabase != null) {
      if (!thirdPartyApiDb.isOpen()) {
        thirdPartyApiDb.open();
      }
      List<XmlThirdPartyPack> thirdPartyPacks = thirdPartyApiDb.getThirdPartySoftwarePacks();
      for (XmlThirdPartyPack tp : thirdPartyPacks) {
        checkAndListPacksKnownByThirdParty( tp, 
                                            packsInThirdPartyDatabase, 
                                            packsInstalledInUpdater, 
                                            packsInUpdaterDatabase,
                                            failingPackList);
      }//for
      
      // packsInThirdPartyDatabase was filled by the helper during the first loop, so this pass
      // needs that loop to run first.
      for(String installedTp: packsInstalledInUpdater) {
        if (!packsInThirdPartyDatabase.contains(installedTp)) {
          addPackToFailingPacksList(installedTp, IntegrityCheckStatus.THIRDPARTY_PACK_NOT_IN_DATABASE, failingPackList);
        }
      }
    }
    return failingPackList;
  }

  /**
   * Classifies one pack and records its full name for the caller's second pass. Not known to the
   * updater (installed counts as known) gives NOT_IN_UPDATER_DATABASE, populated but not installed
   * gives NOT_INSTALLED, and installed but not populated gives NOT_POPULATED. Each failure also
   * deletes the pack's CubeMX ip mode and config files; populated and installed, or neither, is
   * accepted.
   */
  private void checkAndListPacksKnownByThirdParty( XmlThirdPartyPack pack,
                                                   List<String> packsInThirdPartyDatabase, 
                                                   List<String> packsInstalledInUpdater, 
                                                   List<String> packsInUpdaterDatabase, 
                                                   List<Object> failingPackList) {
    final String packFullName = pack.getFullName();
    packsInThirdPartyDatabase.add(packFullName);
    final boolean installed = packsInstalledInUpdater.contains(packFullName);
    final boolean inUpdaterDatabase = installed || packsInUpdaterDatabase.contains(packFullName);
    if (!inUpdaterDatabase) {
      addPackToFailingPacksList(packFullName, IntegrityCheckStatus.THIRDPARTY_PACK_NOT_IN_UPDATER_DATABASE, failingPackList);
      removeIpModeAndConfig(pack);
    } else if (pack.isPopulate()) {
      if (!installed) {
        addPackToFailingPacksList(packFullName, IntegrityCheckStatus.THIRDPARTY_PACK_NOT_INSTALLED, failingPackList);
        removeIpModeAndConfig(pack);
      }
    } else { // => not populate
      if (installed) {
        addPackToFailingPacksList(packFullName, IntegrityCheckStatus.THIRDPARTY_PACK_NOT_POPULATED, failingPackList);
        removeIpModeAndConfig(pack);
      }
    }
  }
  
  /**
   * The status comes first and the name second in each entry; these lists are what propertyChange
   * forwards with "endCheckIntegrityThread".
   */
  private static void addPackToFailingPacksList(
      String packName,
      IntegrityCheckStatus failureId,
      List<Object> failingPacksList) {
    List<Object> checkFail = new ArrayList<Object>();
    checkFail.add(failureId);
    checkFail.add(packName);
    failingPacksList.add(checkFail);
  }

  /**
   * Deletes only paths that are regular files; deleteQuietly swallows any failure, so a file that
   * cannot be removed goes unreported.
   */
  private void removeIpModeAndConfig(XmlThirdPartyPack tp) {
    File ipMode = new File(tp.getIpMode());
    if (ipMode.isFile()) {
      FileUtils.deleteQuietly(ipMode);
    }
    File ipConfig = new File(tp.getIpConfig());
    if (ipConfig.isFile()) {
      FileUtils.deleteQuietly(ipConfig);
    }
  }
  
  /**
   * Each repository path is handled on its own, so one failing pack does not stop the others; its
   * exception becomes a PackFailure. A single updateDependency runs at the end if any pack asked
   * for it. A null list yields one failure named "(null)" with INVALID_PARAMETER.
   */
  public synchronized List<PackFailure> addSoftWarePack(List<String> repositoryPathNameList) {
    List<PackFailure> failures = new ArrayList<>();
    boolean requireDependencyUpdate = false;
    if (repositoryPathNameList != null) {
      for (String repoPath : repositoryPathNameList) {
        try {
          if (addSoftWarePack(repoPath)) {
            requireDependencyUpdate = true;
          }
        } catch (SwPackException e) {
          failures.add(PackFailure.create(e));
        } catch (PackLoader.PackLoaderException e) {
          failures.add(PackFailure.create(e));
        }
      }

      if (requireDependencyUpdate) {
        updateDependency();
      }
    } else {
      failures.add(PackFailure.create("(null)", EngineStatus.INVALID_PARAMETER));
    }
    return failures;
  }

  /**
   * Each failure is logged and skipped; no dependency update follows, unlike the third-party path.
   */
  public synchronized void addIntegratedSoftwarePacks(List<String> packNames) {    
    if (packNames != null) {
      for(String sRepPath: packNames) {
          try
          {
            addIntegratedSoftwarePack(sRepPath);
          }catch(Exception e)
          {
            LOGGER.error("Cannot add integrated pack to database: " + e.getMessage());
          }       
      }
    }
  }

  /**
   * Loads the pack from the descriptor file. An unknown pack is created. A known pack in
   * NOT_DOWNLOADED or MUST_BE_DOWNLOADED is removed first and then recreated, failing with
   * CANNOT_POPULATE_PACK if the removal fails. Any downloaded or other status is refused with
   * CANNOT_POPULATE_PACK. Returns the existing pack's full name when there is one, otherwise the
   * loader's.
   */
  public synchronized String doPopulateSwPack(String pdscFilename)
      throws SwPackException, PackLoader.PackLoaderException {
    String pack = "";
    
    PackLoader loader = PackLoader.createFromFile(pdscFilename, thirdPartyApiDb);
    pack = loader.getPackFullName();
    
    XmlPack currentPack = loader.getPack();
    if(currentPack != null)
    {
      pack = currentPack.getFullName();
      switch(currentPack.getStatus())
      {
      case NOT_DOWNLOADED:
      case MUST_BE_DOWNLOADED:
        if( thirdPartyApiDb.remove(currentPack) )
        {
          createThirdPartySwPack(loader);
        }
        else
        {
          throw new SwPackException(EngineStatus.CANNOT_POPULATE_PACK);
        }
        break;
      case DOWNLOADED:
      case DOWNLOADED_WITH_IPMODE_IPCONFIG:
      default:
        throw new SwPackException(EngineStatus.CANNOT_POPULATE_PACK);
      }
    }
    else
    {
      createThirdPartySwPack(loader);
    }
    return pack;
  }
  
  /**
   * A loader failure is reported as CANNOT_POPULATE_PACK under the loader's full name, so callers
   * only see SwPackException.
   */
  private XmlThirdPartyPack createThirdPartySwPack(PackLoader loader) throws SwPackException {
    try {
      return loader.createAndPushThirdPartyPack(conditionMgr, taxonomyManager);
    }catch (PackLoader.PackLoaderException e) {
      throw new SwPackException(loader.getPackFullName(), EngineStatus.CANNOT_POPULATE_PACK);
    }
  }

  /**
   * Expects exactly [vendor, name, version]. A pack that is absent or in ERROR status gives
   * PACK_IS_MISSING. Removal goes through removeSoftwarePackFromDatabase, and a false result gives
   * CANNOT_REMOVE_PACK.
   */
  public synchronized void removeSoftWarePackFromDb(List<String> thirdPartyPack)
      throws EngineException {
    if (thirdPartyPack == null) {
      throw new EngineException(EngineStatus.INVALID_PARAMETER);
    }

    if (thirdPartyPack.size() != 3) {
      throw new EngineException(EngineStatus.INVALID_PARAMETER);
    }

    if (!thirdPartyApiDb.isOpen()) {
      thirdPartyApiDb.open();
    }

    final String vendor = thirdPartyPack.get(0);
    final String name = thirdPartyPack.get(1);
    String version = thirdPartyPack.get(2);
    XmlPack pack;
    pack = thirdPartyApiDb.find(vendor, name, version);
    if (pack != null && !SoftwarePackStatus.ERROR.equals(pack.getStatus())) {
      if (!thirdPartyApiDb.removeSoftwarePackFromDatabase(vendor, name, version)) {
        throw new EngineException(EngineStatus.CANNOT_REMOVE_PACK);
      }
    } else {
      throw new EngineException(EngineStatus.PACK_IS_MISSING);
    }
  }

  /**
   * Fails with MISSING_UPDATER when the updater plugin cannot be obtained. The name is reduced to
   * its last path segment and split into three parts. An EngineException from the list form is
   * only logged as a warning and not passed to the caller.
   */
  public synchronized void removeSoftWarePackFromDb(String thirdPartyPackName) throws SwPackException {

    if (updater == null) {
      try {
        getUpdaterPlugin();
      } catch (Exception e) {
        LOGGER.error(e.getMessage());
      }
    }

    if (updater == null) {
      throw new SwPackException(EngineStatus.MISSING_UPDATER);
    }

    final List<String> parsedPackName = parseThirdPartyPackPath(thirdPartyPackName);
    if (parsedPackName == null) {
      throw new SwPackException(thirdPartyPackName, EngineStatus.INVALID_PACK_NAME);
    }

    try {
      removeSoftWarePackFromDb(parsedPackName);
    } catch (EngineException e) {
      LOGGER.warn(e.getMessage());
    }
  }

  /**
   * Same checks as removeSoftWarePackFromDb(List), but the found pack is removed with
   * ThirdPartyApiDb.remove.
   */
  public synchronized void removeSoftWarePack(List<String> packToRemove) throws EngineException {

    if (packToRemove == null) {
      throw new EngineException(EngineStatus.INVALID_PARAMETER);
    }

    if (packToRemove.size() != 3) {
      throw new EngineException(EngineStatus.INVALID_PARAMETER);
    }

    if (!thirdPartyApiDb.isOpen()) {
      thirdPartyApiDb.open();
    }

    final String vendor = packToRemove.get(0);
    final String name = packToRemove.get(1);
    String version = packToRemove.get(2);

    XmlPack pack;
    pack = thirdPartyApiDb.find(vendor, name, version);
    if (pack != null && !SoftwarePackStatus.ERROR.equals(pack.getStatus())) {
      if (!thirdPartyApiDb.remove(pack)) {
        throw new EngineException(EngineStatus.CANNOT_REMOVE_PACK);
      }
    } else {
      throw new EngineException(EngineStatus.PACK_IS_MISSING);
    }
  }

  /**
   * A name that does not split into three parts is ignored without any message.
   */
  public synchronized void deleteFolder(String thirdPartyPack) {
    List<String> parsedPackName = parseThirdPartyPackPath(thirdPartyPack);

    if (parsedPackName != null) {
      String vendor = parsedPackName.get(0);
      String name = parsedPackName.get(1);
      String version = parsedPackName.get(2);
      thirdPartyApiDb.removeDirectory(vendor, name, version);
    }
  }

  /**
   * Same updater and name checks as the database-only removal, but an EngineException is rethrown
   * as SwPackException with the same status. Returns true whenever it does not throw.
   */
  public synchronized boolean removeSoftWarePack(String thirdPartyPackName) throws SwPackException {

    boolean res = true;

    if (updater == null) {
      try {
        getUpdaterPlugin();
      } catch (Exception e) {
        LOGGER.error(e.getMessage());
      }
    }

    if (updater == null) {
      throw new SwPackException(EngineStatus.MISSING_UPDATER);
    }

    final List<String> parsedPackName = parseThirdPartyPackPath(thirdPartyPackName);
    if (parsedPackName == null) {
      throw new SwPackException(thirdPartyPackName, EngineStatus.INVALID_PACK_NAME);
    }

    try {
      removeSoftWarePack(parsedPackName);
    } catch (EngineException e) {
      throw new SwPackException(thirdPartyPackName, e.status);
    }
    return res;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // filtering on event name is performed here.
    final String propertyName = evt.getPropertyName();

    if (propertyName.equals("endCheckIntegrityThread")) {
      final List<Object> checkFailedList = (List<Object>) evt.getNewValue();
      parentSignal.firePropertyChange("endCheckIntegrityThread", "true", checkFailedList);
    }
  }

  /**
   * Fires one "endPopulateThread" event per pack, with the pack name as the new value.
   */
  public void notifyPacksPopulatedByThread(List<String> packNames) {
    //when all packs have been populated the MicroXplorer is notified
    for (String packName : packNames) {
      parentSignal.firePropertyChange("endPopulateThread", "true", packName);
    }

  }

  /** buildTpInstallPath build the install path for a thirdparty from the repository path and the third party
   *  name
   * @param repositoryPath
   * @param tpName pack full name - e.g. ST.Lsm6d5.1.6.3
   * @return the installation path as String. This string is empty if installation path cannot be built.
   */
  public static String buildTpInstallPath(final String repositoryPath, final String tpName) {
    String installPath = "";
    File tmpFile = new File(tpName);

    final String localFilename = tmpFile.getName(); // purify candidate name

    final int lastDot = localFilename.lastIndexOf('.');
    if (lastDot != -1) // check if there is a "." in the string
    {
      final String[] tokens = StringUtils.split(localFilename, ".", 3);
      if (tokens.length == 3) // check tokens
      {
        installPath = Paths
            .get(repositoryPath,
                tokens[0],  // vendor
                tokens[1],  // name
                tokens[2]) // version
            .toFile().getAbsolutePath();
      }
    }
    return installPath;
  }

  /**
   * Opens the database when it is closed and leaves it open; if opening fails, nothing is written
   * and false is returned.
   */
  public boolean updateSwPack(XmlPack swPack) {
    boolean bRet = false;
    boolean open = true;
    if (!thirdPartyApiDb.isOpen()) {
      open = thirdPartyApiDb.open();
    }
    if (open) {
      bRet = thirdPartyApiDb.updateSoftwarePack(swPack);
    }
    return bRet;
  }
  
  /**
   * An unknown pack is created and needs a dependency update. NOT_DOWNLOADED also needs one
   * because the pack becomes installable, while MUST_BE_DOWNLOADED is accepted without one.
   * Downloaded packs fail with PACK_EXISTS, and ERROR or other statuses fail with ERROR.
   * Third-party packs are then installed.
   */
  private synchronized boolean addSoftWarePack(String repositoryPathName) 
      throws SwPackException, PackLoader.PackLoaderException {
    PackLoader loader = PackLoader.createFromFolder(repositoryPathName, thirdPartyApiDb);         
    boolean requireDependencyUpdate = false;    
    XmlPack pack = loader.getPack();
    
    if( pack == null )
    {
      pack = createThirdPartySwPack(loader);
      requireDependencyUpdate = true;
    }
    else
    {
      switch(pack.getStatus())
      {
      case NOT_DOWNLOADED:
        //dependency must be updated as the pack becomes available to be installed
        requireDependencyUpdate = true;
        break;
      case MUST_BE_DOWNLOADED: 
        break;
      case DOWNLOADED:
      case DOWNLOADED_WITH_IPMODE_IPCONFIG: 
        throw new SwPackException(pack.getFullName(), EngineStatus.PACK_EXISTS);
      case ERROR:
      default:
        throw new SwPackException(EngineStatus.ERROR);
      }
    }
    if(pack instanceof XmlThirdPartyPack)
    {
      // The repository argument is only the last segment of the updater's repository path, e.g.
      // "Repository" for "/home/u/Repository", or "" when the updater is unavailable.
      loader.install((XmlThirdPartyPack)pack, conditionMgr, taxonomyManager, getRelativeThirdPartyRepositoryPath());
    }
    return requireDependencyUpdate;
  }

  private synchronized void addIntegratedSoftwarePack(String pdscFileName)
      throws SwPackException, PackLoader.PackLoaderException
  {
    // Descriptor path for "ST.Foo.1.0": <dbPath>/mcu/packs/ST.Foo.1.0.vpdsc.
    File pdscFile = new File(integratedPackFolder, pdscFileName + VIRTUAL_PDSC_EXTENSION);
    PackLoader loader = PackLoader.createFromFile(pdscFile.getAbsolutePath(), thirdPartyApiDb);
    XmlPack pack = loader.getPack();
    
    if( pack == null )
    {
      createIntegratedSwPack(loader);
    }
    else
    {
      // An integrated pack already present in a downloaded status is accepted silently; any other
      // existing status fails with ERROR.
      switch(pack.getStatus())
      {
      case DOWNLOADED: 
      case DOWNLOADED_WITH_IPMODE_IPCONFIG:
        break; 
      case NOT_DOWNLOADED: 
      case MUST_BE_DOWNLOADED:
      case ERROR:
      default:
        
        throw new SwPackException(EngineStatus.ERROR);
      }
    }
  }
  
  /**
   * Both loader and database creation failures are reported as CANNOT_POPULATE_PACK under the
   * loader's full name.
   */
  private XmlPack createIntegratedSwPack(PackLoader loader) throws SwPackException {
    try {
      return loader.createAndPushIntegratedPack(conditionMgr, taxonomyManager);
    } catch (PackLoader.PackLoaderException|ThirdPartyApiDb.PackCreationException e) {
      throw new SwPackException(loader.getPackFullName(), EngineStatus.CANNOT_POPULATE_PACK);
    }
  }

  /**
   * Linear search over all packs, denied ones included, returning the first whose full name
   * matches exactly, or null.
   */
  public XmlPack getSoftwarePack(String packFullName) {
    XmlPack swPackFound = null;
    List<XmlPack> allThirdParties = thirdPartyApiDb.getAllSoftwarePacks();
    for (XmlPack swPack : allThirdParties) {
      if (swPack.getFullName().equals(packFullName)) {
        swPackFound = swPack;
        break;
      }
    }
    return swPackFound;
  }

  /**
   * Same search limited to the packs listed for the MCU.
   */
  private XmlPack getSoftwarePack(Mcu mcu, String packName) {
    XmlPack swPackFound = null;
    List<XmlPack> allThirdParties = thirdPartyApiDb.getAllSoftwarePacks(mcu);
    for (XmlPack swPack : allThirdParties) {
      if (packName.equals(swPack.getFullName())) {
        swPackFound = swPack;
        break;
      }
    }
    return swPackFound;
  }

  /**
   * Gathers the offer components from every component list of every non-denied pack. Each
   * component is named after its pack's full name, and an unknown name is only logged.
   */
  private Map<Long, FilterComponent> buildOfferDb() {
    Map<Long, FilterComponent> dB = new HashMap<Long, FilterComponent>();

    List<String> packList = getAllSoftwarePacks();
    for (String s : packList) {
      XmlPack swPack = getSoftwarePack(s);
      if (swPack != null) {
        List<Components> componentList = swPack.getComponentList();
        for (Components c : componentList) {
          dB.putAll(getOfferDb(c.getOfferComponents(), s));

        }
      } else {
        LOGGER.error("Engine buildOfferDb : invalid pack name : " + s);
      }
    }
    return dB;
  }

  /**
   * Mirror of buildOfferDb for dependency components; ids shared across packs keep the last one.
   */
  private Map<Long, FilterComponent> buildDependencyDb() {
    Map<Long, FilterComponent> dB = new HashMap<Long, FilterComponent>();

    List<String> packList = getAllSoftwarePacks();
    for (String s : packList) {
      XmlPack swPack = getSoftwarePack(s);
      if (swPack != null) {
        List<Components> componentList = swPack.getComponentList();
        for (Components c : componentList) {
          dB.putAll(getDependencyDb(c.getDependencyComponents(), s));

        }
      } else {
        LOGGER.error("Engine buildDependencyDb : invalid pack name : " + s);
      }
    }
    return dB;
  }

  /**
   * setName changes the FilterComponent objects held by the pack itself, not copies, so the name
   * stays on them after the call.
   */
  private HashMap<Long, FilterComponent> getOfferDb(List<FilterComponent> offer, String name) {
    HashMap<Long, FilterComponent> dB = new HashMap<Long, FilterComponent>();
    for (FilterComponent f : offer) {
      f.setName(name);
      dB.put(f.getId(), f);
    }
    return dB;
  }

  private HashMap<Long, FilterComponent> getDependencyDb(List<FilterComponent> dependency, String name) {
    HashMap<Long, FilterComponent> dB = new HashMap<Long, FilterComponent>();
    for (FilterComponent f : dependency) {
      f.setName(name);
      dB.put(f.getId(), f);
    }
    return dB;
  }

  private List<String> parseThirdPartyPackPath(String packPath) {
    final File tmpFile = new File(packPath);
    List<String> retList = null;

    final String localFilename = tmpFile.getName(); // purify candidate name

    if (!localFilename.isEmpty()) {
      // split by "." to isolate vendor, name and version
      String[] parsedPath = localFilename.split("\\.", 3);
      if (parsedPath.length == 3) {
        retList = new ArrayList<String>();
        for (int i = 0; i < parsedPath.length; ++i) // create publicly visible list
        {
          retList.add(parsedPath[i]);
        }
      }
    }
    return retList;
  }

  private String getRelativeThirdPartyRepositoryPath() {

    String repository = "";

    if (updater == null) {
      try {
        getUpdaterPlugin();
      } catch (Exception e) {
        LOGGER.error(e.getMessage());
      }
    }
    if (updater != null) {
      // The result of updater task 23 is cast to String and used as the repository path; only its
      // last segment is kept here.
      repository = (String) updater.getSpecificTask(23, null);
      if (!repository.isEmpty()) {
        File clFilename = new File(repository);
        repository = clFilename.getName();
      }
    }
    return repository;
  }

  /**
   * Full repository path from updater task 23, or "" when the updater cannot be obtained.
   */
  private String getAbsoluteThirdPartyRepositoryPath() {

    String repository = "";

    if (updater == null) {
      try {
        getUpdaterPlugin();
      } catch (Exception e) {
        LOGGER.error(e.getMessage());
      }
    }
    if (updater != null) {
      repository = (String) updater.getSpecificTask(23, null);

    }
    return repository;
  }

  /**
   * Overwrites an existing target. Any IOException, including a missing source or a missing target
   * folder, is logged and turns into false.
   */
  private boolean copyFile(File sourceFile, File targetFile) {
    boolean bCopyOk = true;

    Path clSourcePath = FileSystems.getDefault().getPath(sourceFile.getAbsolutePath());

    Path clTargetPath = FileSystems.getDefault().getPath(targetFile.getAbsolutePath());

    try {
      Files.copy(clSourcePath, clTargetPath, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException clException) {
      LOGGER.error("Problem during Copy of File " + sourceFile.getName());
      bCopyOk = false;
    }

    return bCopyOk;
  }

  /**
   * Looks up the "Updater" plugin through the main frame's main panel. It throws when the frame or
   * panel is null or the plugin is not found, leaving updater null in those cases.
   */
  private void getUpdaterPlugin() throws Exception {
    if (MicroXplorer.getIMainFrame() != null && MicroXplorer.getIMainFrame().getMainPanel() != null) {
      updater = MicroXplorer.getIMainFrame().getMainPanel().getPlugin("Updater");
    }
    if (updater == null) {
      throw new Exception("Cannot obtain update plugin MainFrame and MainPanel are null");
    }

  }
  
  /**
   * Builds the engine with the third-party database file name, fresh condition and taxonomy
   * managers and the system database path. No updater is passed, so it is looked up on first use.
   */
  private static Engine create() {
    return new Engine(new ThirdPartyApiDb(XML_THIRDPARTY_DATABASE_FILENAME, null),
                      new ConditionMgr(),
                      new TaxonomyMgr(),
                      MxSystem.getDataBasePath(),
                      null);
  }
}
