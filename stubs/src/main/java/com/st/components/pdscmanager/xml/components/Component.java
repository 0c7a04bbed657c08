/* Stand-in for the pack-description library, not the real library: a <component> of a .pdsc file. */
package com.st.components.pdscmanager.xml.components;

import com.st.components.pdscmanager.xml.PdscPackages;
import com.st.components.pdscmanager.xml.common.LibraryFile;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

/**
 * A software component of a pack. A component of a {@code <bundle>} inherits the bundle's Cbundle,
 * Cclass, Cversion and Cvendor, and its description and doc when it has none of its own; Cvendor
 * defaults to the pack vendor.
 */
public class Component {

  private String cclass = "";
  private String cbundle = "";
  private String cgroup = "";
  private String csub = "";
  private String cvariant = "";
  private String cvendor = "";
  private String cversion = "";
  private String capiversion = "";
  private String condition = "";
  private String description = "";
  private String doc = "";
  private int maxInstances = 1;
  private boolean defaultVariant = false;
  private List<LibraryFile> files = new ArrayList<>();
  private final List<String> rteComponentsH = new ArrayList<>();

  /**
   * A template or virtual component.
   *
   * @param cclass component class
   * @param cgroup component group
   * @param cversion component version
   */
  public Component(final String cclass, final String cgroup, final String cversion) {
    this.cclass = StringUtils.defaultString(cclass);
    this.cgroup = StringUtils.defaultString(cgroup);
    this.cversion = StringUtils.defaultString(cversion);
  }

  /**
   * Reads a {@code component} element.
   *
   * @param element the component element
   * @param bundle the enclosing {@code bundle} element, or null
   * @param packVendor vendor of the pack, the default Cvendor
   */
  public Component(final Element element, final Element bundle, final String packVendor) {
    cgroup = element.getAttribute("Cgroup");
    csub = element.getAttribute("Csub");
    cvariant = element.getAttribute("Cvariant");
    capiversion = element.getAttribute("Capiversion");
    condition = element.getAttribute("condition");
    defaultVariant = "true".equals(element.getAttribute("isDefaultVariant"))
        || "1".equals(element.getAttribute("isDefaultVariant"));
    final String instances = element.getAttribute("maxInstances");
    if (!instances.isEmpty()) {
      try {
        maxInstances = Integer.parseInt(instances.trim());
      } catch (NumberFormatException e) {
        maxInstances = 1;
      }
    }
    cclass = inherited(element, bundle, "Cclass");
    cbundle = bundle == null ? "" : bundle.getAttribute("Cbundle");
    cversion = inherited(element, bundle, "Cversion");
    cvendor = inherited(element, bundle, "Cvendor");
    if (cvendor.isEmpty()) {
      cvendor = StringUtils.defaultString(packVendor);
    }
    description = PdscPackages.getChildText(element, "description");
    doc = PdscPackages.getChildText(element, "doc");
    if (bundle != null) {
      if (description.isEmpty()) {
        description = PdscPackages.getChildText(bundle, "description");
      }
      if (doc.isEmpty()) {
        doc = PdscPackages.getChildText(bundle, "doc");
      }
    }
    for (Element rte : PdscPackages.getChildElements(element, "RTE_Components_h")) {
      for (String line : rte.getTextContent().split("\\r?\\n")) {
        if (!line.trim().isEmpty()) {
          rteComponentsH.add(line.trim());
        }
      }
    }
    files = LibraryFile.readFiles(element);
  }

  private static String inherited(final Element element, final Element bundle, final String name) {
    final String own = element.getAttribute(name);
    if (own.isEmpty() && bundle != null) {
      return bundle.getAttribute(name);
    }
    return own;
  }


  /**
   * Sets the component vendor.
   *
   * @param cvendor the vendor
   */
  public void setCVendor(final String cvendor) {
    this.cvendor = StringUtils.defaultString(cvendor);
  }

  /**
   * Sets the component files.
   *
   * @param files the files; null empties the list
   */
  public void setFilesList(final List<LibraryFile> files) {
    this.files = files == null ? new ArrayList<LibraryFile>() : files;
  }

  /**
   * Tells whether a component matches this one taken as a template, as a CMSIS condition element
   * does: every attribute this template sets must match. Cversion is a minimum version or a range
   * {@code min:max}; Capiversion is a minimum.
   *
   * @param other the component to test
   * @return true when it matches
   */
  public boolean isMatching(final Component other) {
    return other != null
        && matches(cclass, other.cclass) && matches(cbundle, other.cbundle)
        && matches(cgroup, other.cgroup) && matches(csub, other.csub)
        && matches(cvariant, other.cvariant) && matches(cvendor, other.cvendor)
        && (cversion.isEmpty() || isVersionInRange(other.cversion, cversion))
        && (capiversion.isEmpty() || (!other.capiversion.isEmpty()
            && compareVersions(other.capiversion, capiversion) >= 0));
  }

  private static boolean matches(final String wanted, final String value) {
    return wanted.isEmpty() || wanted.equals(value);
  }

  /**
   * Tells whether a version falls within a CMSIS version range: {@code min} (at least min) or
   * {@code min:max} (both bounds included; an empty bound is open).
   *
   * @param version the version to test; "" never matches a non-empty range
   * @param range the range
   * @return true when the version is within the range
   */
  public static boolean isVersionInRange(final String version, final String range) {
    if (range == null || range.trim().isEmpty()) {
      return true;
    }
    if (version == null || version.trim().isEmpty()) {
      return false;
    }
    final int colon = range.indexOf(':');
    final String min = colon < 0 ? range.trim() : range.substring(0, colon).trim();
    final String max = colon < 0 ? "" : range.substring(colon + 1).trim();
    return (min.isEmpty() || compareVersions(version, min) >= 0)
        && (max.isEmpty() || compareVersions(version, max) <= 0);
  }

  /**
   * Compares two versions of the form {@code major.minor.patch[-pre][+build]}: numeric parts
   * numerically (a missing part counts as 0), then a version with a pre-release suffix before the
   * same version without one; the build suffix is ignored.
   *
   * @param first a version
   * @param second another version
   * @return negative, zero or positive as first is lower than, equal to or higher than second
   */
  public static int compareVersions(final String first, final String second) {
    final String[] a = splitVersion(first);
    final String[] b = splitVersion(second);
    final String[] partsA = a[0].split("\\.");
    final String[] partsB = b[0].split("\\.");
    for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
      final String partA = i < partsA.length ? partsA[i] : "0";
      final String partB = i < partsB.length ? partsB[i] : "0";
      final int result = comparePart(partA, partB);
      if (result != 0) {
        return result;
      }
    }
    if (a[1].equals(b[1])) {
      return 0;
    } else if (a[1].isEmpty()) {
      return 1;
    } else if (b[1].isEmpty()) {
      return -1;
    }
    return a[1].compareTo(b[1]);
  }

  private static String[] splitVersion(final String version) {
    String core = version == null ? "" : version.trim();
    final int plus = core.indexOf('+');
    if (plus >= 0) {
      core = core.substring(0, plus);
    }
    final int dash = core.indexOf('-');
    if (dash >= 0) {
      return new String[] {core.substring(0, dash), core.substring(dash + 1)};
    }
    return new String[] {core, ""};
  }

  private static int comparePart(final String first, final String second) {
    final String a = first.isEmpty() ? "0" : first;
    final String b = second.isEmpty() ? "0" : second;
    if (a.matches("\\d+") && b.matches("\\d+")) {
      return new java.math.BigInteger(a).compareTo(new java.math.BigInteger(b));
    }
    return a.compareTo(b);
  }

  /** @return the Cclass */
  public String getCclass() {
    return cclass;
  }

  /** @return the Cbundle of the enclosing bundle, "" when none */
  public String getCbundle() {
    return cbundle;
  }

  /** @return the Cgroup */
  public String getCgroup() {
    return cgroup;
  }

  /** @return the Csub, "" when none */
  public String getCsub() {
    return csub;
  }

  /** @return the Cvariant, "" when none */
  public String getCvariant() {
    return cvariant;
  }

  /** @return the Cvendor */
  public String getCvendor() {
    return cvendor;
  }

  /** @return the Cversion */
  public String getCversion() {
    return cversion;
  }

  /** @return the Capiversion, "" when none */
  public String getCapiversion() {
    return capiversion;
  }

  /** @return the condition id, "" when none */
  public String getCondition() {
    return condition;
  }

  /** @return the description text */
  public String getDescription() {
    return description;
  }

  /** @return the documentation link of the component or its bundle */
  public String getDoc() {
    return doc;
  }

  /** @return the maximum number of instances, 1 by default */
  public int getMaxInstances() {
    return maxInstances;
  }

  /** @return whether this variant is the default one */
  public boolean isDefaultVariant() {
    return defaultVariant;
  }

  /** @return the component files */
  public List<LibraryFile> getFilesList() {
    return files;
  }

  /** @return the non-empty lines of the component's RTE_Components_h text */
  public List<String> getRteComponentsH() {
    return rteComponentsH;
  }
}
