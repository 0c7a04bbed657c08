/* Stand-in for the IP mode/config manager library, not the real library: a device filter of a pack (accept, require or deny). */
package com.st.ipmodeconfigmanager.xml;

import com.st.components.pdscmanager.xml.PdscPackages;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A device filter taken from the D* attributes of a pack condition element (Dvendor, Dfamily,
 * DsubFamily, Dname, Dcore). In the third-party database it is one {@code accept}, {@code require}
 * or {@code deny} element carrying those attributes and an id.
 */
public class FilterDevice {

  private String id = "";
  private String vendor = "";
  private String family = "";
  private String subFamily = "";
  private String name = "";
  private String core = "";

  /**
   * An empty filter: every field is "".
   */
  public FilterDevice() {
  }

  /**
   * Reads a filter element written by {@link #addNode(Document, String)}, whatever its name.
   *
   * @param node the element
   */
  public FilterDevice(final Node node) {
    final Element element = (Element) node;
    id = element.getAttribute("id");
    vendor = element.getAttribute("Dvendor");
    family = element.getAttribute("Dfamily");
    subFamily = element.getAttribute("DsubFamily");
    name = element.getAttribute("Dname");
    core = element.getAttribute("Dcore");
  }

  /**
   * Writes this filter; empty fields are left out.
   *
   * @param document the owner document
   * @param tagName element name: accept, require or deny
   * @return the new element, not yet appended
   */
  public Node addNode(final Document document, final String tagName) {
    final Element element = document.createElement(tagName);
    PdscPackages.setIfNotEmpty(element, "id", id);
    PdscPackages.setIfNotEmpty(element, "Dvendor", vendor);
    PdscPackages.setIfNotEmpty(element, "Dfamily", family);
    PdscPackages.setIfNotEmpty(element, "DsubFamily", subFamily);
    PdscPackages.setIfNotEmpty(element, "Dname", name);
    PdscPackages.setIfNotEmpty(element, "Dcore", core);
    return element;
  }


  /** @return the filter id, "" when unset */
  public String getId() {
    return id;
  }

  /** @return the Dvendor, for example "STMicroelectronics:13"; "" when unset */
  public String getVendor() {
    return vendor;
  }

  /** @return the Dfamily, "" when unset */
  public String getFamily() {
    return family;
  }

  /** @return the DsubFamily, "" when unset */
  public String getSubFamily() {
    return subFamily;
  }

  /** @return the Dname, "" when unset */
  public String getName() {
    return name;
  }

  /** @return the Dcore, "" when unset */
  public String getCore() {
    return core;
  }

  /** @param id the filter id */
  public void setId(final String id) {
    this.id = StringUtils.defaultString(id);
  }

  /** @param vendor the Dvendor */
  public void setVendor(final String vendor) {
    this.vendor = StringUtils.defaultString(vendor);
  }

  /** @param family the Dfamily */
  public void setFamily(final String family) {
    this.family = StringUtils.defaultString(family);
  }

  /** @param subFamily the DsubFamily */
  public void setSubFamily(final String subFamily) {
    this.subFamily = StringUtils.defaultString(subFamily);
  }

  /** @param name the Dname */
  public void setName(final String name) {
    this.name = StringUtils.defaultString(name);
  }

  /** @param core the Dcore */
  public void setCore(final String core) {
    this.core = StringUtils.defaultString(core);
  }
}
