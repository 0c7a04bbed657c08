/* Stand-in for the pack-description library, not the real library: a small DOM reader of CMSIS .pdsc and .vpdsc files. */
package com.st.components.pdscmanager.xml;

import com.st.components.pdscmanager.xml.apis.Api;
import com.st.components.pdscmanager.xml.common.Description;
import com.st.components.pdscmanager.xml.common.Release;
import com.st.components.pdscmanager.xml.components.Component;
import com.st.components.pdscmanager.xml.conditions.Condition;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The description of one pack, read from its {@code <package>} file: vendor, name, description,
 * license, releases, keywords, APIs, conditions, components (bundles flattened) and taxonomy.
 * Every String getter returns "" rather than null and every list getter a list, empty before a
 * successful {@link #readFile(String, int)}. Its static DOM helpers serve the other stand-ins.
 */
public class PdscPackages {

  private static final Logger LOGGER = LogManager.getLogger(PdscPackages.class);

  /** Major schema version this reader understands. */
  private static final int SUPPORTED_SCHEMA_MAJOR = 1;

  private String schemaVersion = "";
  private String vendor = "";
  private String name = "";
  private String description = "";
  private String license = "";
  private Release latestRelease = new Release();
  private List<String> keywords = new ArrayList<>();
  private List<Api> apis = new ArrayList<>();
  private List<Condition> conditions = new ArrayList<>();
  private List<Component> components = new ArrayList<>();
  private List<Description> taxonomy = new ArrayList<>();

  /**
   * An empty pack description.
   */
  public PdscPackages() {
  }

  /**
   * Reads a .pdsc or .vpdsc file, replacing what an earlier call read.
   *
   * @param path the file path
   * @param mode reading mode; 0 reads everything (the only mode)
   * @return false when the file cannot be read or parsed, or has no vendor or name
   */
  public boolean readFile(final String path, final int mode) {
    final Element root;
    try {
      root = parse(path).getDocumentElement();
    } catch (Exception e) {
      LOGGER.error("Cannot read pack description " + path + ": " + e.getMessage());
      return false;
    }
    if (!"package".equals(root.getNodeName())) {
      LOGGER.error("Not a pack description: " + path);
      return false;
    }

    schemaVersion = root.getAttribute("schemaVersion");
    vendor = getChildText(root, "vendor");
    name = getChildText(root, "name");
    description = getChildText(root, "description");
    license = getChildText(root, "license");

    latestRelease = new Release();
    for (Element element : getChildElements(root, "releases", "release")) {
      final Release release = new Release(element);
      if (latestRelease.getVersion().isEmpty()
          || Component.compareVersions(release.getVersion(), latestRelease.getVersion()) > 0) {
        latestRelease = release;
      }
    }

    keywords = new ArrayList<>();
    for (Element element : getChildElements(root, "keywords", "keyword")) {
      keywords.add(element.getTextContent().trim());
    }

    apis = new ArrayList<>();
    for (Element element : getChildElements(root, "apis", "api")) {
      apis.add(new Api(element));
    }

    conditions = new ArrayList<>();
    for (Element element : getChildElements(root, "conditions", "condition")) {
      conditions.add(new Condition(element));
    }

    components = new ArrayList<>();
    for (Element group : getChildElements(root, "components")) {
      final NodeList children = group.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
        final Node child = children.item(i);
        if ("component".equals(child.getNodeName())) {
          components.add(new Component((Element) child, null, vendor));
        } else if ("bundle".equals(child.getNodeName())) {
          for (Element element : getChildElements(child, "component")) {
            components.add(new Component(element, (Element) child, vendor));
          }
        }
      }
    }

    taxonomy = new ArrayList<>();
    for (Element element : getChildElements(root, "taxonomy", "description")) {
      taxonomy.add(new Description(element));
    }

    if (vendor.isEmpty() || name.isEmpty()) {
      LOGGER.error("Pack description without vendor or name: " + path);
      return false;
    }
    return true;
  }

  /**
   * @return true when the schemaVersion read is a 1.x version (or absent, taken as 1.0)
   */
  public boolean isSchemaVersionSupported() {
    if (schemaVersion.trim().isEmpty()) {
      return true;
    }
    final String major = schemaVersion.trim().split("\\.")[0];
    return major.matches("\\d+") && Integer.parseInt(major) == SUPPORTED_SCHEMA_MAJOR;
  }

  /** @return the pack vendor */
  public String getPackVendor() {
    return vendor;
  }

  /** @return the pack name */
  public String getPackName() {
    return name;
  }

  /** @return the release with the highest version; an empty release when there is none */
  public Release getLatestRelease() {
    return latestRelease;
  }

  /** @return the version of the latest release */
  public String getLatestReleaseVersion() {
    return latestRelease.getVersion();
  }

  /** @return the pack description */
  public String getPackDescription() {
    return description;
  }

  /** @return the license file path, "" when absent */
  public String getPackLicense() {
    return license;
  }

  /** @return the keywords */
  public List<String> getKeywordList() {
    return keywords;
  }

  /** @return the APIs */
  public List<Api> getApiList() {
    return apis;
  }

  /**
   * @param flatten kept for the callers; components of bundles are always listed one by one, with
   *        the bundle attributes applied
   * @return the components in document order
   */
  public List<Component> getComponentList(final boolean flatten) {
    return new ArrayList<>(components);
  }

  /** @return the conditions in document order */
  public List<Condition> getConditionList() {
    return conditions;
  }

  /** @return the taxonomy descriptions */
  public List<Description> getTaxonomyDescriptionList() {
    return taxonomy;
  }

  /**
   * Lists the direct child elements of a node that have a given name.
   *
   * @param parent the parent node
   * @param childName the element name
   * @return the children, in document order
   */
  public static List<Element> getChildElements(final Node parent, final String childName) {
    final List<Element> result = new ArrayList<>();
    final NodeList children = parent.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      final Node child = children.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE && childName.equals(child.getNodeName())) {
        result.add((Element) child);
      }
    }
    return result;
  }

  /**
   * @param parent the parent node
   * @param childName the element name
   * @return the trimmed text of the first child element of that name, "" when none
   */
  public static String getChildText(final Node parent, final String childName) {
    final List<Element> children = getChildElements(parent, childName);
    return children.isEmpty() ? "" : children.get(0).getTextContent().trim();
  }

  /**
   * @param parent the parent node
   * @param groupName the name of the grouping child elements, for example "files"
   * @param childName the name of their child elements, for example "file"
   * @return those grandchildren, in document order
   */
  public static List<Element> getChildElements(final Node parent, final String groupName,
      final String childName) {
    final List<Element> result = new ArrayList<>();
    for (Element group : getChildElements(parent, groupName)) {
      result.addAll(getChildElements(group, childName));
    }
    return result;
  }

  /**
   * Sets an attribute unless its value is empty; an absent attribute reads back as "".
   *
   * @param element the element
   * @param name the attribute name
   * @param value the value
   */
  public static void setIfNotEmpty(final Element element, final String name, final String value) {
    if (!value.isEmpty()) {
      element.setAttribute(name, value);
    }
  }

  /**
   * Parses an XML file without printing its errors.
   *
   * @param path the file
   * @return the document
   * @throws Exception when the file cannot be read or parsed
   */
  public static Document parse(final String path) throws Exception {
    final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    factory.setExpandEntityReferences(false);
    final DocumentBuilder builder = factory.newDocumentBuilder();
    builder.setErrorHandler(new DefaultHandler());
    return builder.parse(new File(path));
  }
}
