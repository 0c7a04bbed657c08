/* Stand-in for the pack-creator XML library, not the real library: loads a pack's mode file, config
 * file and .pdsc, edits the modes and configs in memory for the pack-creator engine, and writes
 * both files back in the same formats. */
package com.st.ipmodeconfigmanager.xmlManager;

import com.st.components.pdscmanager.xml.PdscPackages;
import com.st.ipmodeconfigmanager.xmlManager.ipconfig.IpConfigManager;
import com.st.ipmodeconfigmanager.xmlManager.ipconfig.RefBspComponent;
import com.st.ipmodeconfigmanager.xmlManager.ipconfig.RefConfig;
import com.st.ipmodeconfigmanager.xmlManager.ipconfig.RefConfigFile;
import com.st.ipmodeconfigmanager.xmlManager.ipmode.BspDependency;
import com.st.ipmodeconfigmanager.xmlManager.ipmode.IpModeManager;
import com.st.ipmodeconfigmanager.xmlManager.ipmode.Parameter;
import com.st.ipmodeconfigmanager.xmlManager.ipmode.RefMode;
import com.st.ipmodeconfigmanager.xmlManager.ipmode.RefParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

/**
 * The mode and config files of one pack, held in memory while the pack creator edits them.
 */
public class XmlManager {

  private static final Logger LOGGER = Logger.getLogger(XmlManager.class);

  private String modesPath;
  private String configsPath;
  private IpModeManager modes = new IpModeManager("");
  private IpConfigManager configs = new IpConfigManager("");
  private String packVendor = "";
  private String packName = "";

  /**
   * Loads one file, or forgets it when the path is null.
   *
   * @param path the file, or null
   * @param kind "ipmode", "ipconfig" or "pdsc"
   */
  public void setPath(String path, String kind) {
    List<String> errors = new ArrayList<>();
    switch (kind) {
    case "ipmode":
      modesPath = path;
      modes = path == null ? new IpModeManager("") : IpModeManager.read(path, errors);
      break;
    case "ipconfig":
      configsPath = path;
      configs = path == null ? new IpConfigManager("") : IpConfigManager.read(path, errors);
      break;
    case "pdsc":
      PdscPackages pdsc = new PdscPackages();
      boolean read = path != null && pdsc.readFile(path, 0);
      packVendor = read ? pdsc.getPackVendor() : "";
      packName = read ? pdsc.getPackName() : "";
      break;
    default:
      break;
    }
    for (String error : errors) {
      LOGGER.warn(error);
    }
    linkConfigs();
  }

  /** Gives every mode the configurations that name it. */
  private void linkConfigs() {
    for (RefMode mode : modes.getRefModeList()) {
      mode.getConfigList().clear();
      for (RefConfig config : configs.getRefConfigList()) {
        if (config.getMode().equals(mode.getName())) {
          mode.getConfigList().add(config);
        }
      }
    }
  }

  /** @return the live list of the loaded modes */
  public List<RefMode> getRefModeList() {
    return modes.getRefModeList();
  }

  /** @return the live list of the loaded reference parameters */
  public List<RefParameter> getRefParameterList() {
    return modes.getRefParameterList();
  }

  /** @return the loaded configurations, config files and board support components */
  public IpConfigManager getIpconfigmanager() {
    return configs;
  }

  /** @return the vendor of the loaded .pdsc, "" when none */
  public String getPackVendor() {
    return packVendor;
  }

  /** @return the name of the loaded .pdsc, "" when none */
  public String getPackName() {
    return packName;
  }

  private RefMode getOrCreateMode(String modeName) {
    for (RefMode mode : modes.getRefModeList()) {
      if (mode.getName().equals(modeName)) {
        return mode;
      }
    }
    RefMode mode = new RefMode(modeName);
    modes.getRefModeList().add(mode);
    RefConfig config = new RefConfig(modeName, modeName);
    configs.getRefConfigList().add(config);
    mode.getConfigList().add(config);
    return mode;
  }

  /**
   * Removes a parameter from a mode.
   *
   * @param modeName the mode
   * @param paramName the parameter
   */
  public void removeParameter(String modeName, String paramName) {
    for (RefMode mode : modes.getRefModeList()) {
      if (mode.getName().equals(modeName)) {
        mode.getParameters().removeIf(p -> p.getName().equals(paramName));
      }
    }
    dropArgumentIfUnused(paramName);
  }

  /**
   * Adds a parameter to a mode, made when missing, in place of one of the same name; the config
   * file takes it as an argument.
   *
   * @param modeName the mode
   * @param parameter the parameter
   * @param refConfigFileName the config file that uses it
   */
  public void addParameter(String modeName, Parameter parameter, String refConfigFileName) {
    List<Parameter> parameters = getOrCreateMode(modeName).getParameters();
    int index = indexOf(parameters, parameter.getName());
    if (index < 0) {
      parameters.add(parameter);
    } else {
      parameters.set(index, parameter);
    }
    addArgument(refConfigFileName, parameter.getName());
  }

  private static int indexOf(List<Parameter> parameters, String name) {
    for (int i = 0; i < parameters.size(); i++) {
      if (parameters.get(i).getName().equals(name)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Adds a reference parameter in place of one with the same name and comment; the config file
   * takes it as an argument.
   *
   * @param refParameter the reference parameter
   * @param refConfigFileName the config file that uses it
   */
  public void addRefParameter(RefParameter refParameter, String refConfigFileName) {
    List<RefParameter> list = modes.getRefParameterList();
    boolean replaced = false;
    for (int i = 0; i < list.size() && !replaced; i++) {
      if (list.get(i).getName().equals(refParameter.getName())
          && list.get(i).getComment().equals(refParameter.getComment())) {
        list.set(i, refParameter);
        replaced = true;
      }
    }
    if (!replaced) {
      list.add(refParameter);
    }
    addArgument(refConfigFileName, refParameter.getName());
  }

  /**
   * Removes the reference parameters of that name and the mode parameters that stand for them.
   *
   * @param name the name
   */
  public void removeRefParameter(String name) {
    modes.getRefParameterList().removeIf(r -> r.getName().equals(name));
    for (RefMode mode : modes.getRefModeList()) {
      mode.getParameters().removeIf(p -> p.getName().equals(name));
    }
    dropArgumentIfUnused(name);
  }

  /**
   * Removes the first reference parameter with that comment.
   *
   * @param comment the comment
   */
  public void removeRefRefParameter(String comment) {
    Iterator<RefParameter> it = modes.getRefParameterList().iterator();
    while (it.hasNext()) {
      if (it.next().getComment().equals(comment)) {
        it.remove();
        return;
      }
    }
  }

  private void addArgument(String refConfigFileName, String name) {
    RefConfigFile file = getFile(refConfigFileName);
    if (file != null && !file.getArguments().contains(name)) {
      file.getArguments().add(name);
    }
  }

  private void dropArgumentIfUnused(String name) {
    for (RefMode mode : modes.getRefModeList()) {
      if (indexOf(mode.getParameters(), name) >= 0) {
        return;
      }
    }
    for (RefConfigFile file : configs.getRefConfigFileList()) {
      file.getArguments().remove(name);
    }
  }

  /**
   * @param name a config file name
   * @return that config file, or null
   */
  public RefConfigFile getFile(String name) {
    for (RefConfigFile file : configs.getRefConfigFileList()) {
      if (file.getName().equals(name)) {
        return file;
      }
    }
    return null;
  }

  /**
   * Puts a config file in place of the one of that name, or adds it; an entry already held (and
   * maybe renamed) stays where it is.
   *
   * @param name the name of the config file to replace
   * @param refConfigFile its new content
   */
  public void modifyTemplate(String name, RefConfigFile refConfigFile) {
    List<RefConfigFile> files = configs.getRefConfigFileList();
    for (int i = 0; i < files.size(); i++) {
      if (files.get(i) == refConfigFile || files.get(i).getName().equals(name)) {
        files.set(i, refConfigFile);
        return;
      }
    }
    files.add(refConfigFile);
  }

  /**
   * Adds a board support dependency to a mode, made when missing, unless it has one of that name.
   *
   * @param modeName the mode
   * @param bspDependency the dependency
   */
  public void addBspDependency(String modeName, BspDependency bspDependency) {
    List<BspDependency> list = getOrCreateMode(modeName).getBspDepencyList();
    for (BspDependency b : list) {
      if (b.getName().equals(bspDependency.getName())) {
        return;
      }
    }
    list.add(bspDependency);
  }

  /**
   * @param list the board support components of the configs, copied
   */
  public void setRefBspComponentList(List<RefBspComponent> list) {
    configs.setRefBspComponentList(list);
  }

  /**
   * Writes the mode and config files back to the paths they were loaded from.
   */
  public void save() {
    if (modesPath != null && !modes.write(modesPath)) {
      LOGGER.error("cannot write " + modesPath);
    }
    if (configsPath != null && !configs.write(configsPath)) {
      LOGGER.error("cannot write " + configsPath);
    }
  }

  // XML helpers shared by the mode and config files

  /**
   * @param tag the root element name
   * @param name its Name attribute
   * @return the root element of a new document
   */
  public static Element newRoot(String tag, String name) {
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = doc.createElement(tag);
      root.setAttribute("Name", name);
      doc.appendChild(root);
      return root;
    } catch (ParserConfigurationException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Appends a child element.
   *
   * @param parent the parent element
   * @param tag the child element name
   * @param attributes its attributes, as name and value pairs
   * @return the child element
   */
  public static Element addChild(Element parent, String tag, String... attributes) {
    Element child = parent.getOwnerDocument().createElement(tag);
    for (int i = 0; i < attributes.length; i += 2) {
      child.setAttribute(attributes[i], attributes[i + 1]);
    }
    parent.appendChild(child);
    return child;
  }

  /**
   * @param path an XML file
   * @param tag the expected root element name
   * @param errors receives one line when the file cannot be parsed or has another root
   * @return the root element, or null after an error
   */
  public static Element readRoot(String path, String tag, List<String> errors) {
    try {
      Element root = PdscPackages.parse(path).getDocumentElement();
      if (tag.equals(root.getTagName())) {
        return root;
      }
      errors.add(path + ": root element is " + root.getTagName() + ", expected " + tag);
    } catch (SAXParseException e) {
      errors.add(path + ": line " + e.getLineNumber() + ": " + e.getMessage());
    } catch (Exception e) {
      errors.add(path + ": " + e.getMessage());
    }
    return null;
  }

  /**
   * Writes a document, indented and in UTF-8, creating the parent folders.
   *
   * @param root the root element of the document
   * @param path the file
   * @return false when it could not be written
   */
  public static boolean write(Element root, String path) {
    try {
      File file = new File(path);
      File parent = file.getAbsoluteFile().getParentFile();
      if (parent != null) {
        parent.mkdirs();
      }
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.INDENT, "yes");
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        t.transform(new DOMSource(root.getOwnerDocument()), new StreamResult(out));
      }
      return true;
    } catch (Exception e) {
      LOGGER.error("cannot write " + path + ": " + e.getMessage());
      return false;
    }
  }
}
