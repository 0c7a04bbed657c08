/* Stand-in for the pack-description library, not the real library: a taxonomy <description> of a .pdsc file. */
package com.st.components.pdscmanager.xml.common;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One {@code <taxonomy><description Cclass=".." [Cgroup=".."]>text</description>} entry.
 */
public class Description {

  private final String cclass;
  private final String cgroup;
  private final String description;

  /**
   * Reads a taxonomy description element.
   *
   * @param node the {@code description} element
   */
  public Description(final Node node) {
    final Element element = (Element) node;
    cclass = element.getAttribute("Cclass");
    cgroup = element.getAttribute("Cgroup");
    description = element.getTextContent().trim();
  }

  /** @return the Cclass attribute, "" when absent */
  public String getCclass() {
    return cclass;
  }

  /** @return the Cgroup attribute, "" when absent */
  public String getCgroup() {
    return cgroup;
  }

  /** @return the description text */
  public String getDescription() {
    return description;
  }
}
