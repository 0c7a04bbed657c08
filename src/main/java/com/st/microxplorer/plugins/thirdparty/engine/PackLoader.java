/*
 * Reads a CMSIS pack description (PDSC) file and turns it into a pack record in the third-party
 * pack database, either when the pack is first registered or when it is installed. The static
 * factories parse and check the PDSC, and the constructor opens the database and looks up any
 * record for the vendor, name and latest release version. The two createAndPush methods call
 * create, which builds the record and loads conditions and taxonomy into the given managers, then
 * complete, which feeds components and devices through the condition manager; they then push the
 * record and close the database. install works on an existing record: it rebuilds the component
 * list, checks CubeMX IP mode and config files, generates the CubeMX files and sets the pack
 * status. A component matching the fixed CubeMX vendor, class, group and version is told apart
 * from the others and is never offered as a normal component.
 */
package com.st.microxplorer.plugins.thirdparty.engine;

import com.st.components.pdscmanager.xml.PdscPackages;
import com.st.components.pdscmanager.xml.common.LibraryFile;
import com.st.components.pdscmanager.xml.common.Release;
import com.st.components.pdscmanager.xml.components.Component;
import com.st.ipmodeconfigmanager.engine.ConditionMgr;
import com.st.ipmodeconfigmanager.engine.TaxonomyMgr;
import com.st.ipmodeconfigmanager.xml.MxPackages;
import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.plugins.thirdparty.ThirdPartyApiDb;
import com.st.microxplorer.plugins.thirdparty.xml.SoftwarePackStatus;
import com.st.microxplorer.plugins.thirdparty.xml.XmlIntegratedPack;
import com.st.microxplorer.plugins.thirdparty.xml.XmlPack;
import com.st.microxplorer.plugins.thirdparty.xml.XmlThirdPartyPack;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class PackLoader {

  /**
   * Carries the pack full name, or the file or folder path that failed, together with the kind of
   * failure; install reads type to decide whether the pack is marked ERROR.
   */
  public static class PackLoaderException extends Exception {

    public final String target;
    public final PackLoaderExceptionType type;

    public PackLoaderException(final PackLoader loader, final PackLoaderExceptionType type) {
      this(loader.getPackFullName(), type);
    }

    public PackLoaderException(final String target, final PackLoaderExceptionType type) {
      this.target = target;
      this.type = type;
    }
  }

  public enum PackLoaderExceptionType {
    PACK_CREATION("Pack cannot be created"),
    COMPONENT_ADD("Cannot add component to pack"),
    VIRTUAL_COMPONENT_ADD("Cannot add virtual component to pack"),
    INVALID_IP_MODE("Invalid IP mode file"),
    INVALID_IP_CONFIG("Invalid IP config file"),
    DB_PUSH("Pack cannot be pushed in database"),
    PDSC_READ("Cannot read PDSC file"),
    PDSC_NOT_IN_FOLDER("Cannot find a PDSC in the folder"),
    INVALID_PDSC_NAME("Invalid PDSC name"),
    VERSION_NOT_SUPPORTED("PDSC version is not supported");

    public final String detail;

    PackLoaderExceptionType(final String detail) {
      this.detail = detail;
    }
  }

  private static final Logger LOGGER = LogManager.getLogger(PackLoader.class);

  private static final String CUBEMX_COMPONENT_VENDOR = "STMicroelectronics";
  private static final String CUBEMX_COMPONENT_CLASS = "CubeMX";
  private static final String CUBEMX_COMPONENT_GROUP = "thirdparty";
  private static final String CUBEMX_COMPONENT_VERSION = "4.0";
  private static final String PDSC_EXTENSION = "pdsc";

  /**
   * Shared template built lazily by getCubeMxComponent and used only as the left side of
   * isMatching checks.
   */
  private static Component cubeMxComponent;

  private final PdscPackages pdscPackage;
  private final ThirdPartyApiDb db;
  private final File repoFolder;
  private final String packFullName;
  private String vendor;
  private String name;
  private Release latestRelease;
  private String version;
  private XmlPack pack;
  private boolean hasCubeMxFiles = false;
  private boolean hasCompatibilityFile = false;
  /**
   * Starts true and is cleared by checkAndGenerateCubeMxFiles when the pack has its own CubeMX
   * component or the IMPLEMENTED_WITH_STM32CUBEMX keyword.
   */
  private boolean generateCubeMxFiles = true;

  private List<Component> components;
  /**
   * Component whose IP mode and config file names checkIpModeConfigFiles reads; it is either built
   * by addVirtualCubeMxComponent or taken from the pack's own component list.
   */
  private Component virtualCubeMxComponent;

  /**
   * Set only after a successful push in createAndPushThirdPartyPack; install reads it to decide
   * whether to copy the license.
   */
  private boolean created = false;

  private PackLoader(final PdscPackages pdscPackage, final File pdscFile, final ThirdPartyApiDb db) {
    this.pdscPackage = pdscPackage;
    this.db = db;

    repoFolder = pdscFile.getParentFile();

    vendor = pdscPackage.getPackVendor();
    name = pdscPackage.getPackName();
    latestRelease = pdscPackage.getLatestRelease();
    version = pdscPackage.getLatestReleaseVersion();

    // The database must be open before the find call at the end of the constructor.
    if (!db.isOpen()) {
      db.open();
    }

    // Only the latest release is used, so the full name and the database lookup both ignore older
    // releases.
    packFullName = XmlPack.createFullName(vendor, name, version);

    // Whatever the database holds for this vendor, name and version is exposed through getPack.
    pack = db.find(vendor, name, version);
  }

  public XmlPack getPack() {
    return pack;
  }

  public String getPackFullName() {
    return packFullName;
  }

  /**
   * Creates the record, copies pack-level metadata and loads the managers; it also sets
   * components, so it must run before complete, which iterates that list.
   */
  private XmlPack create(final boolean integrated, final ConditionMgr conditionManager,
      final TaxonomyMgr taxonomyManager)
      throws ThirdPartyApiDb.PackCreationException {
    XmlPack newPack = db.create(vendor, name, version, integrated);

    newPack.setPackDescription(pdscPackage.getPackDescription());
    newPack.setKeyWords(pdscPackage.getKeywordList());
    newPack.setApis(pdscPackage.getApiList());

    String license = pdscPackage.getPackLicense();
    // An empty string means the PDSC gives no license, and the record keeps its own value.
    if (!license.isEmpty()) {
      newPack.setLicense(license);
    }

    String deprecationDate = latestRelease.getDeprecated();
    // The replacement is read only for a deprecated release.
    if (!deprecationDate.isEmpty()) {
      newPack.setDeprecationDate(deprecationDate);
      String replacement = latestRelease.getReplacement();
      if (!replacement.isEmpty()) {
        newPack.setReplacement(replacement);
      }
    }
    initializeManagers(conditionManager, taxonomyManager);

    components = pdscPackage.getComponentList(true);

    return newPack;
  }

  /**
   * The three dependency steps run only after every offered component is registered, and the
   * offered, required and device lists are read from the condition manager only after
   * computeDependencies has run.
   */
  private void complete(final XmlPack newPack, final ConditionMgr conditionManager,
      final TaxonomyMgr taxonomyManager) {
    buildOfferComponents(conditionManager);

    conditionManager.genDependencies();
    conditionManager.genDepencenciesModel();
    conditionManager.computeDependencies();

    db.addComponents(newPack, conditionManager.getOfferedFilterComponentList(),
        conditionManager.getRequiredFilterComponentList());

    db.addSupportedDevices(newPack, conditionManager.getdAcceptedDeviceList(),
        conditionManager.getRequiredDeviceList(), null);
  }

  /**
   * A PackCreationException from the database is rethrown as PACK_CREATION. COMPONENT_ADD and
   * DB_PUSH failures propagate unchanged, and the close call is reached only after a successful
   * push.
   */
  public XmlThirdPartyPack createAndPushThirdPartyPack(final ConditionMgr conditionManager,
      final TaxonomyMgr taxonomyManager) throws PackLoaderException {
    try {
      XmlThirdPartyPack newPack = (XmlThirdPartyPack) create(false,
          conditionManager, taxonomyManager);

      // At creation time the CubeMX files are handled in the folder that holds the PDSC file,
      // while install uses the repoPath it is given.
      MxPackages mxPackage = new MxPackages(vendor, name, version,
          conditionManager, taxonomyManager, repoFolder.toString());
      mxPackage.setIpModesFileName(newPack.getIpMode());
      mxPackage.setIpConfigsFileName(newPack.getIpConfig());
      checkAndGenerateCubeMxFiles(mxPackage);

      complete(newPack, conditionManager, taxonomyManager);

      // When generation was skipped, the record is flagged through setDownloadRequired instead.
      if (!generateCubeMxFiles) {
        db.setDownloadRequired(newPack);
      }

      if (!db.push(newPack)) {
        throw new PackLoaderException(this, PackLoaderExceptionType.DB_PUSH);
      }
      created = true;

      db.close();

      return newPack;
    } catch (ThirdPartyApiDb.PackCreationException e) {
      throw new PackLoaderException(this, PackLoaderExceptionType.PACK_CREATION);
    }
  }

  /**
   * Handles integrated packs without MxPackages or any CubeMX checks, sets the status directly,
   * and lets PackCreationException propagate unwrapped.
   */
  public XmlIntegratedPack createAndPushIntegratedPack(
      final ConditionMgr conditionManager, final TaxonomyMgr taxonomyManager)
      throws ThirdPartyApiDb.PackCreationException, PackLoaderException {
    XmlIntegratedPack newPack = (XmlIntegratedPack) create(true,
        conditionManager, taxonomyManager);

    complete(newPack, conditionManager, taxonomyManager);

    newPack.setStatus(SoftwarePackStatus.DOWNLOADED_WITH_IPMODE_IPCONFIG);
    if (!db.push(newPack)) {
      throw new PackLoaderException(this, PackLoaderExceptionType.DB_PUSH);
    }

    db.close();

    return newPack;
  }

  /**
   * The database is reopened here, because the createAndPush methods close it. In the finally
   * block the record is always updated and the database closed, even when an ERROR status is
   * rethrown.
   */
  public void install(final XmlThirdPartyPack newPack, final ConditionMgr conditionManager,
      final TaxonomyMgr taxonomyManager, final String repoPath) throws PackLoaderException {
    if (!db.isOpen()) {
      db.open();
    }

    // When this loader created the record, create has already copied the license.
    if (!created) {
      final String license = pdscPackage.getPackLicense();
      if (!license.isEmpty()) {
        newPack.setLicense(license);
      }
    }

    db.createSwPackDirectory(vendor, name, version);

    initializeManagers(conditionManager, taxonomyManager);

    MxPackages mxPackage = new MxPackages(vendor, name, version,
        conditionManager, taxonomyManager, repoPath);
    mxPackage.setIpModesFileName(newPack.getIpMode());
    mxPackage.setIpConfigsFileName(newPack.getIpConfig());

    components = pdscPackage.getComponentList(true);

    // Reset so the value reflects only what checkCubeMxFiles finds in this call.
    hasCubeMxFiles = false;

    try {
      final boolean hasIpMode = checkCubeMxFiles(mxPackage, newPack);

      // Unlike at creation time, the files are generated whether or not the pack has its own
      // CubeMX component.
      generateCubeMxFiles(mxPackage);

      // For example, a pack with the IMPLEMENTED_WITH_STM32CUBEMX keyword and schema-valid IP
      // files gets DOWNLOADED_WITH_IPMODE_IPCONFIG; a pack with no CubeMX component and no keyword
      // gets DOWNLOADED.
      if (hasIpMode) {
        newPack.setStatus(SoftwarePackStatus.DOWNLOADED_WITH_IPMODE_IPCONFIG);
      } else {
        newPack.setStatus(SoftwarePackStatus.DOWNLOADED);
      }

      newPack.setCompatibilityFile(hasCompatibilityFile);
    } catch (PackLoaderException e) {
      // Invalid IP mode or config files, or a component that cannot be added, mark the pack as
      // ERROR and rethrow. Other loader errors are swallowed, and the pack is updated with
      // whatever status it had.
      if ((e.type == PackLoaderExceptionType.INVALID_IP_MODE)
          || (e.type == PackLoaderExceptionType.INVALID_IP_CONFIG)
          || (e.type == PackLoaderExceptionType.VIRTUAL_COMPONENT_ADD)) {
        newPack.setStatus(SoftwarePackStatus.ERROR);

        throw e;
      }
    } finally {
      db.update(newPack);
      db.close();
    }
  }

  /**
   * Called from both create and install, so each run starts the managers from this PDSC's
   * condition and taxonomy lists.
   */
  private void initializeManagers(final ConditionMgr conditionManager,
      final TaxonomyMgr taxonomyManager) {
    conditionManager.initLists(pdscPackage.getConditionList());
    taxonomyManager.initLists(pdscPackage.getTaxonomyDescriptionList());
  }

  /**
   * Every non-CubeMX component must be accepted by mxPackage, and the first refusal throws
   * COMPONENT_ADD. For example, one CubeMX component plus two others adds the two others, clears
   * generateCubeMxFiles, and generates nothing.
   */
  private void checkAndGenerateCubeMxFiles(final MxPackages mxPackage)
      throws PackLoaderException {
    for (Component component: components) {
      if (getCubeMxComponent().isMatching(component)) {
        generateCubeMxFiles = false;
      } else {
        if (!mxPackage.addComponent(component)) {
          throw new PackLoaderException(this, PackLoaderExceptionType.COMPONENT_ADD);
        }
      }
    }

    final List<String> keywords = pdscPackage.getKeywordList();
    if (generateCubeMxFiles && keywords.contains("IMPLEMENTED_WITH_STM32CUBEMX")) {
      generateCubeMxFiles = false;
    }

    if (generateCubeMxFiles) {
      generateCubeMxFiles(mxPackage);
    }
  }

  /**
   * Each non-CubeMX component is registered both as offered and as a reference; the CubeMX one is
   * skipped.
   */
  private void buildOfferComponents(final ConditionMgr conditionManager) {
    for (Component component: components) {
      if (!getCubeMxComponent().isMatching(component)) {
        conditionManager.addOfferedComponent(component);
        conditionManager.addComponentReference(component);
      }
    }
  }

  /**
   * Returns true only when CubeMX files are declared, the IP file names are found, and both schema
   * error lists are empty.
   */
  private boolean checkCubeMxFiles(final MxPackages mxPackage, final XmlThirdPartyPack newPack)
      throws PackLoaderException {
    boolean hasIpMode = false;

    final List<String> keywords = pdscPackage.getKeywordList();

    // Pack declares CubeMX support by keyword only: use a virtual CubeMX component
    if (keywords.contains("IMPLEMENTED_WITH_STM32CUBEMX")) {
      hasCubeMxFiles = true;
      addVirtualCubeMxComponent();
    }

    // The migration keyword alone is enough to look for the compatibility file, even without
    // CubeMX files.
    if (keywords.contains("CUBEMX_MIGRATION_CAPABILITY")) {
      hasCompatibilityFile = findCompatibilityFile();
    }

    // A real CubeMX component in the list runs after the keyword check, so it replaces any virtual
    // component built above.
    for (Component component: components) {
      if (getCubeMxComponent().isMatching(component)) {
        hasCubeMxFiles = true;
        virtualCubeMxComponent = component;
        hasCompatibilityFile = findCompatibilityFile();
      } else {
        if (!mxPackage.addComponent(component)) {
          throw new PackLoaderException(this, PackLoaderExceptionType.VIRTUAL_COMPONENT_ADD);
        }
      }
    }

    if (hasCubeMxFiles) {
      hasIpMode = checkIpModeConfigFiles(mxPackage, newPack);
    }

    return hasIpMode;
  }

  /**
   * Returns false when the PDSC gives no IP mode or config names. Mode errors are checked first
   * and throw at once, so at most one error dialog appears.
   */
  private boolean checkIpModeConfigFiles(final MxPackages mxPackage, final XmlThirdPartyPack newPack)
      throws PackLoaderException {
    boolean validIpMode = false;

    final boolean found = mxPackage.getIpModeConfigNamesFromPdsc(repoFolder.getPath(),
        virtualCubeMxComponent);

    if(found) {
      if (displaySchemaErrors(mxPackage.getModeSchemaErrorList(), "IP mode")) {
        throw new PackLoaderException(this, PackLoaderExceptionType.INVALID_IP_MODE);
      } else if (displaySchemaErrors(mxPackage.getConfigSchemaErrorList(), "IP config")) {
        throw new PackLoaderException(this, PackLoaderExceptionType.INVALID_IP_CONFIG);
      } else {
        validIpMode = true;
      }
    }

    return validIpMode;
  }

  /**
   * Looks for CubeMX/compatibility.xml under the PDSC folder and counts only a regular file.
   */
  private boolean findCompatibilityFile() {
    final File compatibilityFile = Paths.get(repoFolder.getAbsolutePath(), "CubeMX/",
        "compatibility.xml").toFile();

    return (compatibilityFile.isFile());
  }

  /**
   * Builds a component that matches the CubeMX template and lists the two config files named after
   * the pack. For example, vendor V, name N and version 1.0.0 give CubeMX/V.N.1.0.0_Modes.xml and
   * CubeMX/V.N.1.0.0_Configs.xml.
   */
  private void addVirtualCubeMxComponent() {
    hasCubeMxFiles = true;

    virtualCubeMxComponent = new Component(CUBEMX_COMPONENT_CLASS,
        CUBEMX_COMPONENT_GROUP, CUBEMX_COMPONENT_VERSION);
    virtualCubeMxComponent.setCVendor(CUBEMX_COMPONENT_VENDOR);

    final LibraryFile ipMode = new LibraryFile("CubeMX/" + vendor + "." + name
        + "." + version + "_Modes.xml", "other");
    ipMode.setFileAttr("config");
    final LibraryFile ipConfig = new LibraryFile("CubeMX/" + vendor + "."
        + name + "." + version + "_Configs.xml", "other");
    ipConfig.setFileAttr("config");

    final List<LibraryFile> listFiles = new ArrayList<>();
    listFiles.add(ipMode);
    listFiles.add(ipConfig);

    virtualCubeMxComponent.setFilesList(listFiles);
  }

  private void generateCubeMxFiles(final MxPackages mxPackage) {
    mxPackage.generateReferenceCondition();
    mxPackage.generateIpConfigs();
    mxPackage.generateIpModes();
  }

  /**
   * Returns true when the list is non-empty, after logging it and showing a modal dialog with one
   * error per line; an empty list shows nothing and returns false.
   */
  private boolean displaySchemaErrors(final List<String> schemaErrorList, final String file) {
    boolean errorFound = false;

    if (!schemaErrorList.isEmpty()) {
      LOGGER.error(file + " error list : " + schemaErrorList);
      final int messageType = JOptionPane.ERROR_MESSAGE;
      final StringBuilder message = new StringBuilder();
      for (String s: schemaErrorList) {
        message.append(s);
        message.append("\n");
      }

      // The note is added at nine or more entries, after all the entries have already been
      // appended.
      if (schemaErrorList.size() >= 9) {
        message.append("And more...\n");
      }

      message.append("\n\nPlease update your " + file
          + " file, remove the CMSIS-Pack and reinstall it\n");

      // The dialog is modal, so the calling thread waits until the user dismisses it.
      JOptionPane.showMessageDialog(MicroXplorer.getMainFrame(), message, file, messageType);

      errorFound = true;
    }

    return errorFound;
  }

  /**
   * The folder must hold exactly one .pdsc file; none or several gives an empty name and
   * PDSC_NOT_IN_FOLDER.
   */
  public static PackLoader createFromFolder(final String folderName,
      final ThirdPartyApiDb db) throws PackLoaderException {
    final String pdscFileName = findPdscFileName(folderName);
    if (pdscFileName.isEmpty()) {
      throw new PackLoaderException(folderName, PackLoaderExceptionType.PDSC_NOT_IN_FOLDER);
    }

    if (!isValidPdscName(pdscFileName)) {
      throw new PackLoaderException(pdscFileName, PackLoaderExceptionType.INVALID_PDSC_NAME);
    }

    return createFromFile(pdscFileName, db);
  }

  public static PackLoader createFromFile(final String pdscFileName,
      final ThirdPartyApiDb db) throws PackLoaderException {
    final PdscPackages pdscPackage = new PdscPackages();

    // A read failure is reported before the schema version is checked.
    if (!pdscPackage.readFile(pdscFileName, 0)) {
      throw new PackLoaderException(pdscFileName, PackLoaderExceptionType.PDSC_READ);
    } else if (!pdscPackage.isSchemaVersionSupported()) {
      throw new PackLoaderException(pdscFileName, PackLoaderExceptionType.VERSION_NOT_SUPPORTED);
    } else {
      return new PackLoader(pdscPackage, new File(pdscFileName), db);
    }
  }

  /**
   * Returns an empty string when listFiles yields null, for example when the path is not a
   * directory, or when the match count is not exactly one.
   */
  private static String findPdscFileName(final String thirdPartyPath) {
    String pdscFileName = "";
    File[] pdscFileList = new File(thirdPartyPath).listFiles(new FileFilter() {
      @Override
      public boolean accept(final File file) {
        return file.isFile() && file.getName().endsWith("." + PDSC_EXTENSION);
      }
    });

    if ((pdscFileList != null) && (pdscFileList.length == 1)) {
      pdscFileName = pdscFileList[0].getAbsolutePath();
    }

    return pdscFileName;
  }

  // The base name (without extension) must contain at least one dot, as in vendor.name
  private static boolean isValidPdscName(final String filename) {
    File tmpFile = new File(filename);
    String localFilename = tmpFile.getName();
    int lastDot = localFilename.lastIndexOf('.');

    boolean valid = false;

    if (lastDot > -1) {
      String basename = localFilename.substring(0, lastDot);
      // With limit 2, "V.N.pdsc" gives base "V.N" and two parts, so it is valid; "N.pdsc" gives
      // one part and is rejected; "V.N.X.pdsc" still splits into two.
      String[] parsedBasename = basename.split("\\.", 2);

      valid = (parsedBasename).length == 2;
    }

    return valid;
  }

  /**
   * Built on first use and then shared by every loader.
   */
  private static Component getCubeMxComponent() {
    if (cubeMxComponent == null) {
      cubeMxComponent = new Component(CUBEMX_COMPONENT_CLASS,
          CUBEMX_COMPONENT_GROUP, CUBEMX_COMPONENT_VERSION);
      cubeMxComponent.setCVendor(CUBEMX_COMPONENT_VENDOR);
    }

    return cubeMxComponent;
  }
}
