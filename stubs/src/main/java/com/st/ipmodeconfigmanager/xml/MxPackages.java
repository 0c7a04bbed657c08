/* Stand-in for the mode/config generation library, not the real library: from the components and
 * conditions of a pack, writes its mode file (<V.N.ver>_Modes.xml, in the format the plug-in
 * expects) and its config file (<V.N.ver>_Configs.xml, this stand-in's own format), and checks the
 * mode and config files a pack ships. */
package com.st.ipmodeconfigmanager.xml;

import com.st.components.pdscmanager.xml.common.Description;
import com.st.components.pdscmanager.xml.common.LibraryFile;
import com.st.components.pdscmanager.xml.components.Component;
import com.st.components.pdscmanager.xml.conditions.Condition;
import com.st.ipmodeconfigmanager.engine.ConditionMgr;
import com.st.ipmodeconfigmanager.engine.TaxonomyMgr;
import com.st.ipmodeconfigmanager.xmlManager.ipconfig.IpConfigManager;
import com.st.ipmodeconfigmanager.xmlManager.ipconfig.RefConfig;
import com.st.ipmodeconfigmanager.xmlManager.ipconfig.RefConfigFile;
import com.st.ipmodeconfigmanager.xmlManager.ipmode.IpModeManager;
import com.st.ipmodeconfigmanager.xmlManager.ipmode.Parameter;
import com.st.ipmodeconfigmanager.xmlManager.ipmode.RefMode;
import com.st.ipmodeconfigmanager.xmlManager.ipmode.RefParameter;
import com.st.microxplorer.mcu.ThirdPartySw;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The modes, reference parameters and configurations generated for one pack.
 * A mode per distinct Cclass and bundle (or group), a reference parameter per component (its
 * variants as values, else true/false), and a condition parameter per mode and component condition.
 */
public class MxPackages {

  private static final Logger LOGGER = Logger.getLogger(MxPackages.class);

  /** Longest error list kept; the caller says "And more..." from nine entries. */
  private static final int MAX_ERRORS = 10;

  private final String fullName;
  private final ConditionMgr conditionMgr;
  private final TaxonomyMgr taxonomyMgr;
  private final String repoPath;
  private String ipModesFileName;
  private String ipConfigsFileName;

  /** Mode name to the names of its parameters, in order. */
  private final Map<String, List<String>> modes = new LinkedHashMap<>();
  /** Component parameter name to its reference parameter data. */
  private final Map<String, ComponentParameter> parameters = new LinkedHashMap<>();
  private final Set<String> addedComponents = new HashSet<>();
  private final List<Component> components = new ArrayList<>();
  private final List<RefParameter> conditionParameters = new ArrayList<>();
  private final List<RefConfig> refConfigList = new ArrayList<>();
  private final List<RefConfigFile> refConfigFileList = new ArrayList<>();
  private List<String> modeSchemaErrorList = new ArrayList<>();
  private List<String> configSchemaErrorList = new ArrayList<>();

  /** The data of one component reference parameter. */
  private static class ComponentParameter {
    private final String mode;
    private final String comment;
    private final List<String> variants = new ArrayList<>();

    ComponentParameter(String mode, String comment) {
      this.mode = mode;
      this.comment = comment;
    }
  }

  /**
   * @param vendor the pack vendor
   * @param name the pack name
   * @param version the pack version
   * @param conditionMgr the pack's conditions, after initLists
   * @param taxonomyMgr the pack's taxonomy, after initLists
   * @param repoPath the folder the generated files stand for
   */
  public MxPackages(String vendor, String name, String version, ConditionMgr conditionMgr,
      TaxonomyMgr taxonomyMgr, String repoPath) {
    this.fullName = vendor + "." + name + "." + version;
    this.conditionMgr = conditionMgr;
    this.taxonomyMgr = taxonomyMgr;
    this.repoPath = repoPath;
  }

  /** @param fileName the absolute path of the mode file to write */
  public void setIpModesFileName(String fileName) {
    ipModesFileName = fileName;
  }

  /** @param fileName the absolute path of the config file to write */
  public void setIpConfigsFileName(String fileName) {
    ipConfigsFileName = fileName;
  }

  /**
   * Adds a component to describe; a component given twice is taken once.
   *
   * @param component a component of the pack
   * @return false when it has no Cclass or Cgroup
   */
  public boolean addComponent(Component component) {
    if (component.getCclass().isEmpty() || component.getCgroup().isEmpty()) {
      LOGGER.error(fullName + ": component without Cclass or Cgroup");
      return false;
    }
    String bundle = component.getCbundle();
    String modeName = modeName(component);
    String paramName = ThirdPartySw.normalizePdscString((bundle.isEmpty() ? "" : bundle + "Cc")
        + component.getCclass() + "Jj" + component.getCgroup()
        + (component.getCsub().isEmpty() ? "" : "Jj" + component.getCsub()));
    String variant = ThirdPartySw.normalizePdscString(component.getCvariant());
    if (!addedComponents.add(paramName + "\n" + variant)) {
      return true;
    }
    components.add(component);
    if (!modes.containsKey(modeName)) {
      modes.put(modeName, new ArrayList<>());
      refConfigList.add(new RefConfig(modeName, modeName));
    }
    ComponentParameter parameter = parameters.get(paramName);
    if (parameter == null) {
      parameter = new ComponentParameter(modeName, comment(component));
      parameters.put(paramName, parameter);
      modes.get(modeName).add(paramName);
    }
    if (!variant.isEmpty()) {
      parameter.variants.add(variant);
    }
    return true;
  }

  private static String modeName(Component component) {
    String bundle = component.getCbundle();
    return ThirdPartySw.normalizePdscString(component.getCclass() + "Jj"
        + (bundle.isEmpty() ? component.getCgroup() : bundle));
  }

  private String comment(Component component) {
    if (!component.getDescription().isEmpty()) {
      return component.getDescription();
    }
    Description description = taxonomyMgr.getDescription(component.getCclass(), component.getCgroup());
    if (description == null) {
      description = taxonomyMgr.getDescription(component.getCclass(), "");
    }
    return description == null ? "" : description.getDescription();
  }

  /**
   * Makes the condition parameters: one per mode and condition of its components, named
   * &lt;mode&gt;JjCONDITIONJj&lt;condition id&gt;, commented with the condition's description.
   */
  public void generateReferenceCondition() {
    conditionParameters.clear();
    Set<String> names = new HashSet<>();
    for (Component component : components) {
      String id = component.getCondition();
      if (id.isEmpty()) {
        continue;
      }
      Condition condition = conditionMgr.getCondition(id);
      if (condition == null) {
        LOGGER.warn(fullName + ": unknown condition " + id);
        continue;
      }
      String modeName = modeName(component);
      String name = ThirdPartySw.normalizePdscString(modeName + "JjCONDITIONJj" + id);
      if (names.add(name)) {
        String comment = condition.getDescription().isEmpty() ? id : condition.getDescription();
        conditionParameters.add(new RefParameter(name, modeName, "false", comment,
            Arrays.asList("true", "false")));
      }
    }
  }

  /**
   * Writes the config file: one configuration per mode and the config files added with
   * {@link #setRefConfigFileList(RefConfigFile)}.
   */
  public void generateIpConfigs() {
    IpConfigManager configs = new IpConfigManager(fullName);
    configs.getRefConfigList().addAll(refConfigList);
    configs.getRefConfigFileList().addAll(refConfigFileList);
    LOGGER.debug("Writing the configs of " + fullName + " (" + repoPath + ") to " + ipConfigsFileName);
    if (ipConfigsFileName == null || !configs.write(ipConfigsFileName)) {
      LOGGER.error(fullName + ": cannot write the config file " + ipConfigsFileName);
    }
  }

  /**
   * Writes the mode file: the modes with their parameters, the component reference parameters and
   * the condition parameters.
   */
  public void generateIpModes() {
    IpModeManager ipModes = new IpModeManager(fullName);
    for (Map.Entry<String, List<String>> entry : modes.entrySet()) {
      RefMode mode = new RefMode(entry.getKey());
      for (String paramName : entry.getValue()) {
        mode.getParameters().add(new Parameter(paramName));
      }
      for (RefParameter condition : conditionParameters) {
        if (condition.getMode().equals(mode.getName())) {
          mode.getParameters().add(new Parameter(condition.getName()));
        }
      }
      ipModes.getRefModeList().add(mode);
    }
    for (Map.Entry<String, ComponentParameter> entry : parameters.entrySet()) {
      ComponentParameter parameter = entry.getValue();
      List<String> values = new ArrayList<>(parameter.variants);
      String defaultValue = "disable";
      if (values.isEmpty()) {
        values.add("true");
        defaultValue = "false";
      }
      values.add(defaultValue);
      ipModes.getRefParameterList().add(new RefParameter(entry.getKey(), parameter.mode, defaultValue,
          parameter.comment, values));
    }
    ipModes.getRefParameterList().addAll(conditionParameters);
    LOGGER.debug("Writing the modes of " + fullName + " (" + repoPath + ") to " + ipModesFileName);
    if (ipModesFileName == null || !ipModes.write(ipModesFileName)) {
      LOGGER.error(fullName + ": cannot write the mode file " + ipModesFileName);
    }
  }

  /**
   * Finds the mode and config files among the files of a pack's CubeMX component, then reads and
   * checks them, filling {@link #getModeSchemaErrorList()} and {@link #getConfigSchemaErrorList()}.
   *
   * @param packFolder the pack folder, which the file names are relative to
   * @param cubeMxComponent the CubeMX component of the pack
   * @return false when the component names neither file
   */
  public boolean getIpModeConfigNamesFromPdsc(String packFolder, Component cubeMxComponent) {
    String modesName = "";
    String configsName = "";
    for (LibraryFile file : cubeMxComponent.getFilesList()) {
      if (file.getName().contains("Modes.xml")) {
        modesName = file.getName();
      } else if (file.getName().contains("Configs.xml")) {
        configsName = file.getName();
      }
    }
    modeSchemaErrorList = new ArrayList<>();
    configSchemaErrorList = new ArrayList<>();
    if (modesName.isEmpty() && configsName.isEmpty()) {
      return false;
    }
    if (modesName.isEmpty()) {
      modeSchemaErrorList.add("The CubeMX component names no IP mode file");
    } else {
      IpModeManager.read(new File(packFolder, modesName).getPath(), modeSchemaErrorList);
    }
    if (configsName.isEmpty()) {
      configSchemaErrorList.add("The CubeMX component names no IP config file");
    } else {
      IpConfigManager.read(new File(packFolder, configsName).getPath(), configSchemaErrorList);
    }
    modeSchemaErrorList = cap(modeSchemaErrorList);
    configSchemaErrorList = cap(configSchemaErrorList);
    return true;
  }

  private static List<String> cap(List<String> list) {
    return list.size() > MAX_ERRORS ? new ArrayList<>(list.subList(0, MAX_ERRORS)) : list;
  }

  /** @return the problems of the pack's mode file, one a line, at most ten */
  public List<String> getModeSchemaErrorList() {
    return modeSchemaErrorList;
  }

  /** @return the problems of the pack's config file, one a line, at most ten */
  public List<String> getConfigSchemaErrorList() {
    return configSchemaErrorList;
  }

  /** @return the live list of configurations, one per mode */
  public List<RefConfig> getRefConfigList() {
    return refConfigList;
  }

  /** @return the live list of config files the config file will hold */
  public List<RefConfigFile> getRefConfigFileList() {
    return refConfigFileList;
  }

  /**
   * Adds one config file to the config file.
   *
   * @param refConfigFile the config file entry
   */
  public void setRefConfigFileList(RefConfigFile refConfigFile) {
    refConfigFileList.add(refConfigFile);
  }
}
