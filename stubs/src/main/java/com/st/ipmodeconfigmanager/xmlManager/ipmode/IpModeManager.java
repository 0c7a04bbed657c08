/* Stand-in for the pack-creator mode library, not the real library: the content of a mode file
 * (<V.N.ver>_Modes.xml), read and written in the format that the plug-in's contracts pin:
 * <IpModes Name> holding <RefMode Name> (with <Parameter Name> and <BspDependency Name Comment>)
 * and <RefParameter Name Mode DefaultValue Comment> (with <PossibleValue Value>). */
package com.st.ipmodeconfigmanager.xmlManager.ipmode;

import com.st.ipmodeconfigmanager.xmlManager.XmlManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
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

  /** @return the pack full name */
  public String getName() {
    return name;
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
    Document doc = XmlManager.parse(path, errors);
    if (doc == null) {
      return new IpModeManager("");
    }
    Element root = doc.getDocumentElement();
    IpModeManager modes = new IpModeManager(root.getAttribute("Name"));
    if (!"IpModes".equals(root.getTagName())) {
      errors.add(path + ": root element is " + root.getTagName() + ", expected IpModes");
      return modes;
    }
    for (Element e : XmlManager.children(root, "RefMode")) {
      RefMode mode = new RefMode(e.getAttribute("Name"));
      if (mode.getName().isEmpty()) {
        errors.add(path + ": RefMode without Name");
      }
      for (Element p : XmlManager.children(e, "Parameter")) {
        mode.getParameters().add(new Parameter(p.getAttribute("Name")));
      }
      for (Element b : XmlManager.children(e, "BspDependency")) {
        mode.getBspDepencyList().add(new BspDependency(b.getAttribute("Name"), b.getAttribute("Comment")));
      }
      modes.refModes.add(mode);
    }
    Set<String> modeNames = new HashSet<>();
    for (RefMode mode : modes.refModes) {
      modeNames.add(mode.getName());
    }
    Set<String> refNames = new HashSet<>();
    for (Element e : XmlManager.children(root, "RefParameter")) {
      List<String> values = new ArrayList<>();
      for (Element v : XmlManager.children(e, "PossibleValue")) {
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
    Document doc = XmlManager.newDocument();
    Element root = doc.createElement("IpModes");
    root.setAttribute("Name", name);
    doc.appendChild(root);
    for (RefMode mode : refModes) {
      Element e = doc.createElement("RefMode");
      e.setAttribute("Name", mode.getName());
      for (Parameter p : mode.getParameters()) {
        Element pe = doc.createElement("Parameter");
        pe.setAttribute("Name", p.getName());
        e.appendChild(pe);
      }
      for (BspDependency b : mode.getBspDepencyList()) {
        Element be = doc.createElement("BspDependency");
        be.setAttribute("Name", b.getName());
        be.setAttribute("Comment", b.getComment());
        e.appendChild(be);
      }
      root.appendChild(e);
    }
    for (RefParameter ref : refParameters) {
      Element e = doc.createElement("RefParameter");
      e.setAttribute("Name", ref.getName());
      e.setAttribute("Mode", ref.getMode());
      e.setAttribute("DefaultValue", ref.getDefaultValue());
      e.setAttribute("Comment", ref.getComment());
      for (String value : ref.getPossibleValues()) {
        Element v = doc.createElement("PossibleValue");
        v.setAttribute("Value", value);
        e.appendChild(v);
      }
      root.appendChild(e);
    }
    return XmlManager.write(doc, path);
  }
}
