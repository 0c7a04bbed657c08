package com.st.microxplorer.plugins.thirdparty.xml;

import com.st.ipmodeconfigmanager.xml.FilterDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The devices a pack supports: its accept, require and deny device filters, stored in the
 * database as one {@code SupportedDevices} element.
 * <p>
 * A filter matches an MCU when each of its attributes matches: an empty value on either side
 * matches anything; the vendor is compared on its name (before ':'), the core by name (the MCU
 * core may carry a vendor prefix), the family, sub-family and name with the wildcards '*' and '?'
 * and without a " Series" suffix; all ignoring case.
 */
public class SupportedDevice {

  private final String id;
  private List<FilterDevice> acceptList = new ArrayList<>();
  private List<FilterDevice> requireList = new ArrayList<>();
  private List<FilterDevice> denyList = new ArrayList<>();

  /**
   * @param id the full name of the pack
   */
  public SupportedDevice(String id) {
    // A null id is stored as an empty string and written as an empty Id attribute.
    this.id = id == null ? "" : id;
  }

  /**
   * Reads an element written by {@link #addNode(Document)}.
   *
   * @param node a SupportedDevices element
   */
  public SupportedDevice(Node node) {
    // A missing Id attribute reads as an empty string.
    this.id = ((Element) node).getAttribute(ThirdPartyDbXmlConstants.ATTRIBUTE_ID_CTE);
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      // Text and comment nodes between the filters are skipped, and so are unknown elements.
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        switch (child.getNodeName()) {
          case ThirdPartyDbXmlConstants.ELEMENT_ACCEPT_CTE:
            acceptList.add(new FilterDevice(child));
            break;
          case ThirdPartyDbXmlConstants.ELEMENT_REQUIRE_CTE:
            requireList.add(new FilterDevice(child));
            break;
          case ThirdPartyDbXmlConstants.ELEMENT_DENY_CTE:
            denyList.add(new FilterDevice(child));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * @param doc the database document
   * @return a new SupportedDevices element holding one child per filter, not yet appended
   */
  public Node addNode(Document doc) {
    Element element = doc.createElement(ThirdPartyDbXmlConstants.ELEMENT_SUPPORTED_DEVICES_CTE);
    element.setAttribute(ThirdPartyDbXmlConstants.ATTRIBUTE_ID_CTE, id);
    // Written as accept, then require, then deny filters; the reader sorts them by element name,
    // so the order does not matter when reading back.
    for (FilterDevice device : acceptList) {
      element.appendChild(device.addNode(doc, ThirdPartyDbXmlConstants.ELEMENT_ACCEPT_CTE));
    }
    for (FilterDevice device : requireList) {
      element.appendChild(device.addNode(doc, ThirdPartyDbXmlConstants.ELEMENT_REQUIRE_CTE));
    }
    for (FilterDevice device : denyList) {
      element.appendChild(device.addNode(doc, ThirdPartyDbXmlConstants.ELEMENT_DENY_CTE));
    }
    return element;
  }

  /**
   * @return true when at least one filter is set
   */
  public boolean hasConstraints() {
    return !acceptList.isEmpty() || !requireList.isEmpty() || !denyList.isEmpty();
  }

  /**
   * @return true when a deny filter matches the MCU
   */
  public boolean isDeny(String mcuVendor, String mcuCore, String mcuFamily, String mcuSubFamily, String mcuDName) {
    for (FilterDevice device : denyList) {
      if (matches(device, mcuVendor, mcuCore, mcuFamily, mcuSubFamily, mcuDName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return true when one accept filter matches the MCU (or there is none) and every require
   *         filter matches it
   */
  public boolean isAccept(String mcuVendor, String mcuCore, String mcuFamily, String mcuSubFamily, String mcuDName) {
    // With no accept filter, the MCU is accepted unless a require filter fails.
    boolean accepted = acceptList.isEmpty();
    for (FilterDevice device : acceptList) {
      if (matches(device, mcuVendor, mcuCore, mcuFamily, mcuSubFamily, mcuDName)) {
        accepted = true;
        break;
      }
    }
    // Every require filter must match; one mismatch rejects even an accepted MCU.
    for (FilterDevice device : requireList) {
      if (!matches(device, mcuVendor, mcuCore, mcuFamily, mcuSubFamily, mcuDName)) {
        return false;
      }
    }
    return accepted;
  }

  /**
   * @return true when the given filter is one of the deny filters and matches the MCU
   */
  public boolean isDeny(String mcuVendor, String filterVendor, String mcuCore, String filterCore, String mcuFamily,
      String filterFamily, String mcuSubFamily, String filterSubFamily, String mcuDName, String filterDName) {
    return listedAndMatching(denyList, mcuVendor, filterVendor, mcuCore, filterCore, mcuFamily, filterFamily,
        mcuSubFamily, filterSubFamily, mcuDName, filterDName);
  }

  /**
   * @return true when there is no require filter, or the given filter is one of them and matches
   *         the MCU
   */
  public boolean isRequire(String mcuVendor, String filterVendor, String mcuCore, String filterCore, String mcuFamily,
      String filterFamily, String mcuSubFamily, String filterSubFamily, String mcuDName, String filterDName) {
    // With no require filter, any given filter passes, even one that is not listed.
    return requireList.isEmpty() || listedAndMatching(requireList, mcuVendor, filterVendor, mcuCore, filterCore,
        mcuFamily, filterFamily, mcuSubFamily, filterSubFamily, mcuDName, filterDName);
  }

  /**
   * @return true when there is no accept filter, or the given filter is one of them and matches
   *         the MCU
   */
  public boolean isAccept(String mcuVendor, String filterVendor, String mcuCore, String filterCore, String mcuFamily,
      String filterFamily, String mcuSubFamily, String filterSubFamily, String mcuDName, String filterDName) {
    return acceptList.isEmpty() || listedAndMatching(acceptList, mcuVendor, filterVendor, mcuCore, filterCore,
        mcuFamily, filterFamily, mcuSubFamily, filterSubFamily, mcuDName, filterDName);
  }

  /**
   * @return the accept filters (the live list)
   */
  public List<FilterDevice> getAcceptList() {
    return acceptList;
  }

  /**
   * @param accept the accept filters; the list is kept
   */
  public void setAccecptList(List<FilterDevice> accept) {
    this.acceptList = accept;
  }

  /**
   * @param require the require filters; the list is kept
   */
  public void setRequireList(List<FilterDevice> require) {
    this.requireList = require;
  }

  /**
   * @param deny the deny filters; the list is kept
   */
  public void setDenyList(List<FilterDevice> deny) {
    this.denyList = deny;
  }

  private static boolean listedAndMatching(List<FilterDevice> list, String mcuVendor, String vendor, String mcuCore,
      String core, String mcuFamily, String family, String mcuSubFamily, String subFamily, String mcuName, String name) {
    // Only the first filter with the same attributes is tested; null and empty values compare
    // equal.
    for (FilterDevice device : list) {
      if (same(device.getVendor(), vendor) && same(device.getCore(), core) && same(device.getFamily(), family)
          && same(device.getSubFamily(), subFamily) && same(device.getName(), name)) {
        return matches(device, mcuVendor, mcuCore, mcuFamily, mcuSubFamily, mcuName);
      }
    }
    return false;
  }

  private static boolean matches(FilterDevice device, String vendor, String core, String family, String subFamily,
      String name) {
    // Only the vendor part before ':' counts, ignoring case, so a filter "X:1" matches the MCU
    // vendor "x".
    return (isEmpty(device.getVendor()) || isEmpty(vendor) || vendorName(device.getVendor()).equals(vendorName(vendor)))
        && (isEmpty(device.getCore()) || isEmpty(core) || coreMatches(device.getCore(), core))
        && globMatches(device.getFamily(), family)
        && globMatches(device.getSubFamily(), subFamily)
        && globMatches(device.getName(), name);
  }

  /**
   * @return true when the MCU core is the filter core, possibly after a vendor prefix ("Arm
   *         Cortex-M4" matches "Cortex-M4", not "Cortex-M4+")
   */
  private static boolean coreMatches(String filterCore, String core) {
    String f = filterCore.trim().toLowerCase(Locale.ROOT);
    String c = core.trim().toLowerCase(Locale.ROOT);
    // The space keeps a longer core name ending in the filter core from matching. Only the MCU
    // side may carry a prefix: a prefixed filter core does not match a bare MCU core.
    return c.equals(f) || c.endsWith(" " + f);
  }

  private static boolean same(String a, String b) {
    return (a == null ? "" : a).equals(b == null ? "" : b);
  }

  private static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  private static String vendorName(String vendor) {
    int colon = vendor.indexOf(':');
    return (colon < 0 ? vendor : vendor.substring(0, colon)).trim().toLowerCase(Locale.ROOT);
  }

  /**
   * @return true when either side is empty, or the MCU value matches the filter pattern
   */
  private static boolean globMatches(String pattern, String value) {
    // An empty value on either side matches, so a filter without a family accepts every family.
    if (isEmpty(pattern) || isEmpty(value)) {
      return true;
    }
    // Both sides lose a trailing " series", so "F4 Series" matches "f4".
    String p = stripSeries(pattern);
    String v = stripSeries(value);
    StringBuilder regex = new StringBuilder();
    for (char c : p.toCharArray()) {
      if (c == '*') {
        regex.append(".*");
      } else if (c == '?') {
        regex.append('.');
      } else {
        // Every other character is quoted, so regex symbols such as '.' or '+' match only
        // themselves.
        regex.append(Pattern.quote(String.valueOf(c)));
      }
    }
    // String.matches needs the whole value to match: the pattern "F4*" matches "f407" but not
    // "xf4".
    return v.matches(regex.toString());
  }

  private static String stripSeries(String s) {
    String result = s.trim().toLowerCase(Locale.ROOT);
    // Lowercased first, so the suffix is found in any case; only one trailing " series" is
    // removed.
    if (result.endsWith(" series")) {
      result = result.substring(0, result.length() - " series".length()).trim();
    }
    return result;
  }
}
