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
  private final List<LibraryFile> files;

  /**
   * Reads an {@code api} element: attributes Cclass, Cgroup and Capiversion, and its
   * {@code files/file}.
   *
   * @param node the {@code api} element
   */
  public Api(final Node node) {
    final Element element = (Element) node;
    cclass = element.getAttribute("Cclass");
    cgroup = element.getAttribute("Cgroup");
    capiversion = element.getAttribute("Capiversion");
    files = LibraryFile.readFiles(element);
  }

  /**
   * Writes this API as an {@code api} element that {@link #Api(Node)} reads back.
   *
   * @param document the owner document
   * @return the new element, not yet appended
   */
  public Node createNode(final Document document) {
    final Element element = document.createElement("api");
    PdscPackages.setIfNotEmpty(element, "Cclass", cclass);
    PdscPackages.setIfNotEmpty(element, "Cgroup", cgroup);
    PdscPackages.setIfNotEmpty(element, "Capiversion", capiversion);
    if (!files.isEmpty()) {
      final Element filesElement = document.createElement("files");
      for (LibraryFile file : files) {
        final Element fileElement = document.createElement("file");
        fileElement.setAttribute("category", file.getCategory());
        fileElement.setAttribute("name", file.getName());
        PdscPackages.setIfNotEmpty(fileElement, "attr", file.getFileAttr());
        filesElement.appendChild(fileElement);
      }
      element.appendChild(filesElement);
    }
    return element;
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

  /** @return the names (pack-relative paths) of the API files, in order */
  public List<String> getFilesPathList() {
    final List<String> paths = new ArrayList<>();
    for (LibraryFile file : files) {
      paths.add(file.getName());
    }
    return paths;
  }
}
