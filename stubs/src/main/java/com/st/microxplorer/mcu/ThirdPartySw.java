/* Stand-in for the host application's third-party software pack IP, not the real host: modes and parameters read from the pack's generated _Modes.xml. */
package com.st.microxplorer.mcu;

import com.st.microxplorer.maingui.MicroXplorer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The IP of one third-party software pack ("Vendor.Name.Version") in the MCU. Its modes and
 * reference parameters come from {@code <host.thirdparty>/<Vendor>/<Name>/<Version>/<Vendor.Name.Version>_Modes.xml};
 * it keeps the parameter values, the pack information the plug-in gives it, semaphores,
 * conditions and migration state. In a project, its values are the properties
 * {@code <Vendor>.<Name>.Version} and {@code <Vendor>.<Name>.<parameter>}.
 */
public class ThirdPartySw extends Middleware {

  private static final Logger LOGGER = Logger.getLogger(ThirdPartySw.class);

  private final String vendor;
  private final String packName;
  private final String version;
  private final Map<String, RefParameter> refParameters = new LinkedHashMap<>();
  private final Map<String, String> values = new LinkedHashMap<>();
  private final Map<String, List<String>> rteComponents = new LinkedHashMap<>();
  private final List<String> peripherals = new ArrayList<>();
  private final List<String> semaphores = new ArrayList<>();
  private final List<String> conditions = new ArrayList<>();
  private final List<String> migrationResult = new ArrayList<>();
  private String dbPath = "";
  private String description = "";
  private String license = "";
  private String diagnostic = "";
  private SwPackDescription swPackDescription;
  private boolean populated;
  private final File modesFile;
  private boolean modesRead;

  /**
   * Builds the IP of a pack and reads its modes and reference parameters. Without a mode file (pack
   * not installed yet) the IP reads it when it is first needed after the file appears; until then
   * it keeps the values a project or a migration gives it unchecked.
   * @param fullName the pack full name, Vendor.Name.Version
   */
  public ThirdPartySw(String fullName) {
    super(fullName);
    String[] parts = fullName.split("\\.", 3);
    vendor = parts.length == 3 ? parts[0] : "";
    packName = parts.length == 3 ? parts[1] : fullName;
    version = parts.length == 3 ? parts[2] : "";
    modesFile = new File(MicroXplorer.getThirdPartyDataBaseInstallationPath(),
        vendor + "/" + packName + "/" + version + "/" + fullName + "_Modes.xml");
    if (!readModes()) {
      LOGGER.warn("No mode file for " + fullName + ": " + modesFile);
    }
  }

  /** @return true once the mode file is read; reads it when it has appeared */
  private synchronized boolean readModes() {
    if (modesRead || !modesFile.isFile()) {
      return modesRead;
    }
    modesRead = true;
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(modesFile);
      NodeList modes = doc.getElementsByTagName("RefMode");
      for (int i = 0; i < modes.getLength(); i++) {
        String name = ((Element) modes.item(i)).getAttribute("Name");
        new Mode(name, fatherMode);
      }
      NodeList params = doc.getElementsByTagName("RefParameter");
      for (int i = 0; i < params.getLength(); i++) {
        Element param = (Element) params.item(i);
        List<String> possible = new ArrayList<>();
        NodeList valueNodes = param.getElementsByTagName("PossibleValue");
        for (int j = 0; j < valueNodes.getLength(); j++) {
          possible.add(((Element) valueNodes.item(j)).getAttribute("Value"));
        }
        RefParameter refParameter = new RefParameter(param.getAttribute("Name"), possible);
        refParameters.put(refParameter.getName(), refParameter);
      }
      LOGGER.debug(getName() + ": " + modes.getLength() + " modes, " + refParameters.size() + " parameters");
    } catch (Exception e) {
      LOGGER.error("Cannot read " + modesFile + ": " + e.getMessage());
    }
    return true;
  }

  private List<Mode> subModes() {
    readModes();
    return fatherMode.subModes;
  }

  private Map<String, RefParameter> params() {
    readModes();
    return refParameters;
  }

  // ----- names

  /**
   * @param s a pack string (class, group, variant...)
   * @return the same string: pack strings are used as they are in names
   */
  public static String normalizePdscString(String s) {
    return s;
  }

  /**
   * @param s a normalized string
   * @return the pack string it stands for
   */
  public static String unnormalizePdscString(String s) {
    return s;
  }

  /**
   * @param normalizedBundle the component bundle
   * @param cClass the component class
   * @param cGroup the component group
   * @return true for an application component: its group is "Application"
   */
  public static boolean isAnApplicationComponent(String normalizedBundle, String cClass, String cGroup) {
    return "Application".equalsIgnoreCase(cGroup);
  }

  /** @return the pack full name */
  public String getUserName() {
    return getName();
  }

  /** @return the pack full name */
  public String getInstanceName() {
    return getName();
  }

  /** @return the pack name, without vendor and version */
  public String getPackName() {
    return packName;
  }

  /** @return the pack version */
  public String getVersion() {
    return version;
  }

  // ----- pack information

  /** @return the IP database folder */
  public String getDbPath() {
    return dbPath;
  }

  /**
   * @param dbPath the IP database folder
   */
  public void setDbPath(String dbPath) {
    this.dbPath = dbPath;
  }

  /** @return the pack description */
  public String getDescription() {
    return description;
  }

  /**
   * @param description the pack description
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /** @return the pack license */
  public String getLicense() {
    return license;
  }

  /**
   * @param license the pack license
   */
  public void setLicense(String license) {
    this.license = license;
  }

  /** @return the description of the selected components by mode, null until set */
  public SwPackDescription getSwPackDescription() {
    return swPackDescription;
  }

  /**
   * @param description the description of the selected components by mode
   */
  public void setCmpDescription(SwPackDescription description) {
    swPackDescription = description;
  }

  /** @return true when the pack is downloaded */
  public boolean isPopulated() {
    return populated;
  }

  /**
   * @param populated true when the pack is downloaded
   */
  public void setPopulated(boolean populated) {
    this.populated = populated;
  }

  /** @return the diagnostic */
  public String getDiagnostic() {
    return diagnostic;
  }

  /**
   * @param diagnostic the diagnostic
   */
  public void setDiagnostic(String diagnostic) {
    this.diagnostic = diagnostic;
  }

  /** Marks the IP as having no pack the plug-in knows. */
  public void setIncompatible() {
    LOGGER.warn(getName() + " is incompatible");
  }

  /**
   * @param mode a mode name
   * @return the RTE lines of that mode, empty when none
   */
  public List<String> getRteComponents(String mode) {
    return new ArrayList<>(rteComponents.getOrDefault(mode, Collections.emptyList()));
  }

  /**
   * @param mode a mode name
   * @param rte its RTE lines, replacing the previous ones
   */
  public void setRteComponents(String mode, List<String> rte) {
    rteComponents.put(mode, new ArrayList<>(rte == null ? Collections.emptyList() : rte));
  }

  /**
   * @param modeName a mode name
   * @param rte RTE lines to add to that mode
   */
  public void addRteComponents(String modeName, List<String> rte) {
    rteComponents.computeIfAbsent(modeName, k -> new ArrayList<>()).addAll(rte);
  }

  /** Empties the RTE lines of every mode. */
  public void clearRteComponents() {
    rteComponents.clear();
  }

  /** @return the peripherals the selected components use */
  public List<String> getPeripherals() {
    return new ArrayList<>(peripherals);
  }

  /**
   * @param list peripherals to add
   */
  public void setPeripherals(List<String> list) {
    for (String peripheral : list) {
      if (!peripherals.contains(peripheral)) {
        peripherals.add(peripheral);
      }
    }
  }

  /** Empties the peripherals. */
  public void clearPeripherals() {
    peripherals.clear();
  }

  /** @return the semaphores set on the IP */
  public List<String> getSemaphores() {
    return new ArrayList<>(semaphores);
  }

  /** Clears the semaphores. */
  public void clearSemaphores() {
    semaphores.clear();
  }

  /**
   * @param semaphore a semaphore to set, once
   */
  public void setSemaphore(String semaphore) {
    if (!semaphores.contains(semaphore)) {
      semaphores.add(semaphore);
    }
  }

  /** @return the conditions */
  public List<String> getConditions() {
    return new ArrayList<>(conditions);
  }

  /**
   * @param condition a condition to add
   */
  public void addConditions(String condition) {
    conditions.add(condition);
  }

  /** Resets the IP context before the plug-in edits it again: modes hidden. */
  public void clear() {
    for (Mode mode : subModes()) {
      mode.setModeVisible(false);
    }
  }

  /** Drops what the IP held since it was added: values, semaphores, conditions, modes, RTE lines, peripherals. */
  public void clean() {
    clear();
    values.clear();
    semaphores.clear();
    conditions.clear();
    rteComponents.clear();
    peripherals.clear();
  }

  // ----- modes and parameters

  /**
   * @param modeName a mode name, or the IP name for its father mode
   * @return the mode, null when the IP has none of that name
   */
  public Mode getMode(String modeName) {
    if (getName().equals(modeName)) {
      return fatherMode;
    }
    readModes();
    return fatherMode.getSubMode(modeName);
  }

  /** @return the modes that are set */
  public List<Mode> getAllModesSet() {
    List<Mode> set = new ArrayList<>();
    for (Mode mode : subModes()) {
      if (mode.isSet()) {
        set.add(mode);
      }
    }
    return set;
  }

  /**
   * @param userModeName a mode name
   * @return true when that mode is set
   */
  public boolean isChecked(String userModeName) {
    Mode mode = getMode(userModeName);
    return mode != null && mode.isSet();
  }

  /**
   * @param bundle the component bundle
   * @param cClass the component class
   * @param group the component group
   * @param sub the component sub group
   * @param variant the component variant
   * @return the application module name: the variant, else the sub group, else the group
   */
  public String searchModuleName(String bundle, String cClass, String group, String sub, String variant) {
    if (!variant.isEmpty()) {
      return variant;
    }
    return sub.isEmpty() ? group : sub;
  }

  /**
   * @param paramName a parameter name
   * @return the parameter, null when the IP has none of that name
   */
  public RefParameter getRefParameter(String paramName) {
    return params().get(paramName);
  }

  /** @return every reference parameter, in file order */
  public List<RefParameter> getAllRefParameters() {
    return new ArrayList<>(params().values());
  }

  /**
   * @param name a parameter name
   * @param defaultValue the answer when the parameter has no value
   * @return the parameter value
   */
  public String getParameterValue(String name, String defaultValue) {
    return values.getOrDefault(name, defaultValue);
  }

  /**
   * Sets a parameter value without telling anyone.
   * @param name a parameter name
   * @param value a value the parameter may take
   * @return false for an unknown parameter or a value it may not take
   */
  public boolean setParameterValueNoFire(String name, String value) {
    RefParameter parameter = params().get(name);
    if (parameter == null || value == null || !parameter.accepts(value)) {
      return false;
    }
    values.put(name, value);
    return true;
  }

  /**
   * Called with the value a parameter had when its edition started.
   * @param name a parameter name
   * @param value its value
   * @return false for an unknown parameter
   */
  public boolean initOriginalParameterValueMap(String name, String value) {
    return params().containsKey(name);
  }

  // ----- information the stand-in host has no use for (code generation, pack folders, migrability)

  /** Empties the RTE lines of every third-party IP. */
  public static void clearRteCodeInput() {
  }

  /** @param rootFolder the pack folder */
  public void setRootFolder(String rootFolder) {
  }

  /** @param migrable true when a newer pack version can replace it */
  public void setIsMigrable(boolean migrable) {
  }

  /** @param bundles middleware bundle names */
  public void addMwName(List<String> bundles) {
  }

  /**
   * @param key (bundle or pack name) "Cc" class [ "Jj" group ]
   * @param vendor the component vendor
   */
  public void addVendorClass(String key, String vendor) {
  }

  /** @param cores the cores the selected components support, empty for all */
  public void setSupportedCores(List<String> cores) {
  }

  /** Makes the IP's context the supported cores. */
  public void updateContext() {
  }

  /** Records that a selected component is an application. */
  public void setHasAnApplicativeComponent() {
  }

  /** @param moduleName the application module name */
  public void setModuleName(String moduleName) {
  }

  // ----- migration

  /**
   * Carries the parameter values and shown modes of this IP over to another version of the pack.
   * A value that selects something and that the target cannot take is reported in the target's
   * migration result.
   * @param target the IP of the other version
   * @return true when every value was carried over
   */
  public boolean migrate(ThirdPartySw target) {
    target.migrationResult.clear();
    for (Map.Entry<String, String> entry : values.entrySet()) {
      target.carry(entry.getKey(), entry.getValue());
    }
    for (Mode mode : subModes()) {
      Mode other = target.getMode(mode.getName());
      if (other != null && mode.visible) {
        other.setModeVisible(true);
      }
    }
    return target.migrationResult.isEmpty();
  }

  private void carry(String name, String value) {
    if (!readModes()) {
      // Without its mode file the IP keeps the values unchecked.
      values.put(name, value);
    } else if (!setParameterValueNoFire(name, value) && !isUnselected(value)) {
      String reason = params().containsKey(name) ? "value " + value + " is not possible" : "parameter unknown";
      migrationResult.add(getName() + ": " + name + "=" + value + ": " + reason);
    }
  }

  private static boolean isUnselected(String value) {
    return "false".equals(value) || "disable".equalsIgnoreCase(value);
  }

  /** @return the failures of the last migration into this IP */
  public List<String> getMigrationResult() {
    return new ArrayList<>(migrationResult);
  }

  private String propertyPrefix() {
    return vendor + "." + packName + ".";
  }

  /**
   * @return the IP as project properties: {@code <Vendor>.<Name>.Version} and one
   *     {@code <Vendor>.<Name>.<parameter>} per parameter value
   */
  public Properties getPropertiesSavedInIOC() {
    Properties props = new Properties();
    props.setProperty(propertyPrefix() + "Version", version);
    for (Map.Entry<String, String> entry : values.entrySet()) {
      props.setProperty(propertyPrefix() + entry.getKey(), entry.getValue());
    }
    return props;
  }

  /**
   * Reads the IP's parameter values from project properties (other keys are ignored). The
   * properties must be for this version of the pack; failures go to the migration result.
   * @param props project properties, as {@link #getPropertiesSavedInIOC()} writes them
   * @return true when every value was taken
   */
  public boolean migrate(Properties props) {
    migrationResult.clear();
    String prefix = propertyPrefix();
    String savedVersion = props.getProperty(prefix + "Version");
    if (!version.equals(savedVersion)) {
      migrationResult.add(getName() + ": the properties are for version " + savedVersion);
      return false;
    }
    for (String key : props.stringPropertyNames()) {
      if (key.startsWith(prefix) && !key.equals(prefix + "Version")) {
        carry(key.substring(prefix.length()), props.getProperty(key));
      }
    }
    return migrationResult.isEmpty();
  }
}
