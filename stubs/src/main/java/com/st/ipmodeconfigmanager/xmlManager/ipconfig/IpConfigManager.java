/* Stand-in for the pack-creator config library, not the real library: the content of a config file
 * (<V.N.ver>_Configs.xml) in this stand-in's own format: <IpConfigs Name> holding
 * <RefConfig Name Mode>, <RefConfigFile Name Template Added> (with <File Name Category Condition>
 * and <Argument Name>) and <RefBspComponent Name Comment>. */
package com.st.ipmodeconfigmanager.xmlManager.ipconfig;

import com.st.components.pdscmanager.xml.PdscPackages;
import com.st.ipmodeconfigmanager.xmlManager.XmlManager;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The configurations, config files and board support components of a pack.
 */
public class IpConfigManager {

  private final String name;
  private final List<RefConfig> refConfigs = new ArrayList<>();
  private final List<RefConfigFile> refConfigFiles = new ArrayList<>();
  private List<RefBspComponent> refBspComponents = new ArrayList<>();

  /**
   * @param name the pack full name, Vendor.Name.Version
   */
  public IpConfigManager(String name) {
    this.name = name == null ? "" : name;
  }

  /** @return the live list of configurations */
  public List<RefConfig> getRefConfigList() {
    return refConfigs;
  }

  /** @return the live list of config files */
  public List<RefConfigFile> getRefConfigFileList() {
    return refConfigFiles;
  }

  /**
   * @param refConfigFile a config file to add
   */
  public void addRefConfigFile(RefConfigFile refConfigFile) {
    refConfigFiles.add(refConfigFile);
  }

  /** @return the live list of board support components */
  public List<RefBspComponent> getRefBspComponentList() {
    return refBspComponents;
  }

  /**
   * @param list the board support components, copied; null for none
   */
  public void setRefBspComponentList(List<RefBspComponent> list) {
    refBspComponents = list == null ? new ArrayList<>() : new ArrayList<>(list);
  }

  /**
   * Reads a config file and checks it: the root element and the names and templates.
   *
   * @param path the file
   * @param errors receives one line per problem found
   * @return what could be read, empty when the file cannot be parsed
   */
  public static IpConfigManager read(String path, List<String> errors) {
    Element root = XmlManager.readRoot(path, "IpConfigs", errors);
    if (root == null) {
      return new IpConfigManager("");
    }
    IpConfigManager configs = new IpConfigManager(root.getAttribute("Name"));
    for (Element e : PdscPackages.getChildElements(root, "RefConfig")) {
      RefConfig config = new RefConfig(e.getAttribute("Name"), e.getAttribute("Mode"));
      if (config.getName().isEmpty()) {
        errors.add(path + ": RefConfig without Name");
      }
      configs.refConfigs.add(config);
    }
    for (Element e : PdscPackages.getChildElements(root, "RefConfigFile")) {
      List<String> arguments = new ArrayList<>();
      for (Element a : PdscPackages.getChildElements(e, "Argument")) {
        arguments.add(a.getAttribute("Name"));
      }
      List<Element> files = PdscPackages.getChildElements(e, "File");
      Element f = files.isEmpty() ? null : files.get(0);
      RefConfigFile file = new RefConfigFile(e.getAttribute("Name"), e.getAttribute("Template"),
          f == null ? "" : f.getAttribute("Name"), f == null ? "" : f.getAttribute("Category"), arguments);
      file.setAdded(Boolean.parseBoolean(e.getAttribute("Added")));
      if (f != null) {
        file.getFile().setCondition(f.getAttribute("Condition"));
      }
      if (file.getName().isEmpty() || file.getTemplate().isEmpty()) {
        errors.add(path + ": RefConfigFile " + file.getName() + " without Name or Template");
      }
      configs.refConfigFiles.add(file);
    }
    for (Element e : PdscPackages.getChildElements(root, "RefBspComponent")) {
      configs.refBspComponents.add(new RefBspComponent(e.getAttribute("Name"), e.getAttribute("Comment")));
    }
    return configs;
  }

  /**
   * Writes the configurations, config files and board support components, creating the parent
   * folders.
   *
   * @param path the file
   * @return false when it could not be written
   */
  public boolean write(String path) {
    Element root = XmlManager.newRoot("IpConfigs", name);
    for (RefConfig config : refConfigs) {
      XmlManager.addChild(root, "RefConfig", "Name", config.getName(), "Mode", config.getMode());
    }
    for (RefConfigFile file : refConfigFiles) {
      Element e = XmlManager.addChild(root, "RefConfigFile", "Name", file.getName(),
          "Template", file.getTemplate(), "Added", Boolean.toString(file.isAdded()));
      GeneratedFile f = file.getFile();
      XmlManager.addChild(e, "File", "Name", f.getName(), "Category", f.getType(), "Condition",
          f.getCondition());
      for (String argument : file.getArguments()) {
        XmlManager.addChild(e, "Argument", "Name", argument);
      }
    }
    for (RefBspComponent bsp : refBspComponents) {
      XmlManager.addChild(root, "RefBspComponent", "Name", bsp.getName(), "Comment", bsp.getComment());
    }
    return XmlManager.write(root, path);
  }
}
