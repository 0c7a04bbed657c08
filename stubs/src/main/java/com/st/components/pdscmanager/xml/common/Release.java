/* Stand-in for the pack-description library, not the real library: a <release> entry of a .pdsc file. */
package com.st.components.pdscmanager.xml.common;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One {@code <releases><release version=".." date=".." [deprecated=".."] [replacement=".."]>} entry.
 */
public class Release {

  private String version = "";
  private String deprecated = "";
  private String replacement = "";

  /**
   * An empty release: every field is "".
   */
  public Release() {
  }

  /**
   * Reads a release element.
   *
   * @param node the {@code release} element
   */
  public Release(final Node node) {
    final Element element = (Element) node;
    version = element.getAttribute("version");
    deprecated = element.getAttribute("deprecated");
    replacement = element.getAttribute("replacement");
  }

  /** @return the release version */
  public String getVersion() {
    return version;
  }

  /** @return the deprecation date, "" when the release is not deprecated */
  public String getDeprecated() {
    return deprecated;
  }

  /** @return the replacing pack, "" when absent */
  public String getReplacement() {
    return replacement;
  }
}
