/* Stand-in for the pack-creator mode library, not the real library: the content of a mode file
 * (<V.N.ver>_Modes.xml), read and written in the format that the plug-in expects:
 * <IpModes Name> holding <RefMode Name> (with <Parameter Name> and <BspDependency Name Comment>)
 * and <RefParameter Name Mode DefaultValue Comment> (with <PossibleValue Value>). */
package com.st.ipmodeconfigmanager.xmlManager.ipmode;

import com.st.components.pdscmanager.xml.PdscPackages;
import com.st.ipmodeconfigmanager.xmlManager.XmlManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * The modes and reference parameters of a pack.
 */
public class IpModeManager {

  private final String name;
  private final List<RefMode> refModes = new ArrayList<>();
  private final List<RefParameter> refParameters = new ArrayList<>();

  /**
   * @param name the pack full name, Vendor.Name.Version
   */
  public IpModeManager(String name) {
    this.name = name == null ? "" : name;
  }

  /** @return the live list of modes */
  public List<RefMode> getRefModeList() {
    return refModes;
  }

  /** @return the live list of reference parameters */
  public List<RefParameter> getRefParameterList() {
    return refParameters;
  }

  /**
   * Reads a mode file and checks it: the root element, the names, that every parameter of a mode
   * has a reference parameter, that every reference parameter names a known mode and that its
   * default value is one of its possible values.
   *
   * @param path the file
   * @param errors receives one line per problem found
   * @return what could be read, empty when the file cannot be parsed
   */
  public static IpModeManager read(String path, List<String> errors) {
    Element root = XmlManager.readRoot(path, "IpModes", errors);
    if (root == null) {
      return new IpModeManager("");
    }
    IpModeManager modes = new IpModeManager(root.getAttribute("Name"));
    Set<String> modeNames = new HashSet<>();
    for (Element e : PdscPackages.getChildElements(root, "RefMode")) {
      RefMode mode = new RefMode(e.getAttribute("Name"));
      if (mode.getName().isEmpty()) {
        errors.add(path + ": RefMode without Name");
      }
      for (Element p : PdscPackages.getChildElements(e, "Parameter")) {
        mode.getParameters().add(new Parameter(p.getAttribute("Name")));
      }
      for (Element b : PdscPackages.getChildElements(e, "BspDependency")) {
        mode.getBspDepencyList().add(new BspDependency(b.getAttribute("Name"), b.getAttribute("Comment")));
      }
      modes.refModes.add(mode);
      modeNames.add(mode.getName());
    }
    Set<String> refNames = new HashSet<>();
    for (Element e : PdscPackages.getChildElements(root, "RefParameter")) {
      List<String> values = new ArrayList<>();
      for (Element v : PdscPackages.getChildElements(e, "PossibleValue")) {
        values.add(v.getAttribute("Value"));
      }
      RefParameter ref = new RefParameter(e.getAttribute("Name"), e.getAttribute("Mode"),
          e.getAttribute("DefaultValue"), e.getAttribute("Comment"), values);
      if (ref.getName().isEmpty()) {
        errors.add(path + ": RefParameter without Name");
      }
      if (!ref.getMode().isEmpty() && !modeNames.contains(ref.getMode())) {
        errors.add(path + ": RefParameter " + ref.getName() + " names an unknown mode " + ref.getMode());
      }
      if (!values.isEmpty() && !values.contains(ref.getDefaultValue())) {
        errors.add(path + ": RefParameter " + ref.getName() + " has a default value "
            + ref.getDefaultValue() + " not among its possible values");
      }
      refNames.add(ref.getName());
      modes.refParameters.add(ref);
    }
    for (RefMode mode : modes.refModes) {
      for (Parameter p : mode.getParameters()) {
        if (!refNames.contains(p.getName())) {
          errors.add(path + ": Parameter " + p.getName() + " of mode " + mode.getName()
              + " has no RefParameter");
        }
      }
    }
    return modes;
  }

  /**
   * Writes the modes and reference parameters, creating the parent folders.
   *
   * @param path the file
   * @return false when it could not be written
   */
  public boolean write(String path) {
    Element root = XmlManager.newRoot("IpModes", name);
    for (RefMode mode : refModes) {
      Element e = XmlManager.addChild(root, "RefMode", "Name", mode.getName());
      for (Parameter p : mode.getParameters()) {
        XmlManager.addChild(e, "Parameter", "Name", p.getName());
      }
      for (BspDependency b : mode.getBspDepencyList()) {
        XmlManager.addChild(e, "BspDependency", "Name", b.getName(), "Comment", b.getComment());
      }
    }
    for (RefParameter ref : refParameters) {
      Element e = XmlManager.addChild(root, "RefParameter", "Name", ref.getName(), "Mode", ref.getMode(),
          "DefaultValue", ref.getDefaultValue(), "Comment", ref.getComment());
      for (String value : ref.getPossibleValues()) {
        XmlManager.addChild(e, "PossibleValue", "Value", value);
      }
    }
    return XmlManager.write(root, path);
  }
}
