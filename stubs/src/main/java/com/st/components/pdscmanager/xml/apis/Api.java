/* Stand-in for the pack-description library, not the real library: an <api> of a .pdsc file. */
package com.st.components.pdscmanager.xml.apis;

import com.st.components.pdscmanager.xml.PdscPackages;
import com.st.components.pdscmanager.xml.common.LibraryFile;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An API declared by a pack. The same layout is read from a .pdsc file and from the copy that
 * {@link #createNode(Document)} writes in the third-party database.
 */
public class Api {

  private final String cclass;
  private final String cgroup;
  private final String capiversion;
  private final String exclusive;
  private final String description;
  private final List<LibraryFile> files = new ArrayList<>();

  /**
   * Reads an {@code api} element: attributes Cclass, Cgroup, Capiversion and exclusive, child
   * {@code description} and {@code files/file}.
   *
   * @param node the {@code api} element
   */
  public Api(final Node node) {
    final Element element = (Element) node;
    cclass = element.getAttribute("Cclass");
    cgroup = element.getAttribute("Cgroup");
    capiversion = element.getAttribute("Capiversion");
    exclusive = element.getAttribute("exclusive");
    description = PdscPackages.getChildText(element, "description");
    for (Element filesElement : PdscPackages.getChildElements(element, "files")) {
      for (Element fileElement : PdscPackages.getChildElements(filesElement, "file")) {
        final LibraryFile file = new LibraryFile(fileElement.getAttribute("name"),
            fileElement.getAttribute("category"));
        file.setFileAttr(fileElement.getAttribute("attr"));
        files.add(file);
      }
    }
  }

  /**
   * Writes this API as an {@code api} element that {@link #Api(Node)} reads back.
   *
   * @param document the owner document
   * @return the new element, not yet appended
   */
  public Node createNode(final Document document) {
    final Element element = document.createElement("api");
    setIfNotEmpty(element, "Cclass", cclass);
    setIfNotEmpty(element, "Cgroup", cgroup);
    setIfNotEmpty(element, "Capiversion", capiversion);
    setIfNotEmpty(element, "exclusive", exclusive);
    if (!description.isEmpty()) {
      final Element descriptionElement = document.createElement("description");
      descriptionElement.setTextContent(description);
      element.appendChild(descriptionElement);
    }
    if (!files.isEmpty()) {
      final Element filesElement = document.createElement("files");
      for (LibraryFile file : files) {
        final Element fileElement = document.createElement("file");
        fileElement.setAttribute("category", file.getCategory());
        fileElement.setAttribute("name", file.getName());
        setIfNotEmpty(fileElement, "attr", file.getFileAttr());
        filesElement.appendChild(fileElement);
      }
      element.appendChild(filesElement);
    }
    return element;
  }

  private static void setIfNotEmpty(final Element element, final String name, final String value) {
    if (!value.isEmpty()) {
      element.setAttribute(name, value);
    }
  }

  /** @return the API class */
  public String getCClass() {
    return cclass;
  }

  /** @return the API group */
  public String getGroup() {
    return cgroup;
  }

  /** @return the API version, "" when absent */
  public String getCapiversion() {
    return capiversion;
  }

  /** @return the API description */
  public String getDescription() {
    return description;
  }

  /** @return the names (pack-relative paths) of the API files, in order */
  public List<String> getFilesPathList() {
    final List<String> paths = new ArrayList<>();
    for (LibraryFile file : files) {
      paths.add(file.getName());
    }
    return paths;
  }
}
