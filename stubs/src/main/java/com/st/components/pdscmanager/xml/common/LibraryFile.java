/* Stand-in for the pack-description library, not the real library: a <file> entry of a .pdsc file. */
package com.st.components.pdscmanager.xml.common;

import com.st.components.pdscmanager.xml.PdscPackages;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A file of a component or an API: its name (path relative to the pack), category and attr.
 */
public class LibraryFile {

  private final String name;
  private final String category;
  private String fileAttr = "";

  /**
   * @param name path of the file, relative to the pack folder
   * @param category PDSC category, for example "source", "header", "doc" or "other"
   */
  public LibraryFile(final String name, final String category) {
    this.name = name == null ? "" : name;
    this.category = category == null ? "" : category;
  }

  /**
   * Reads the {@code files/file} elements (name, category, attr) of a component or an API.
   *
   * @param parent the component or api element
   * @return the files, in document order
   */
  public static List<LibraryFile> readFiles(final Node parent) {
    final List<LibraryFile> files = new ArrayList<>();
    for (Element element : PdscPackages.getChildElements(parent, "files", "file")) {
      final LibraryFile file = new LibraryFile(element.getAttribute("name"),
          element.getAttribute("category"));
      file.setFileAttr(element.getAttribute("attr"));
      files.add(file);
    }
    return files;
  }

  /**
   * Sets the PDSC {@code attr} of the file, for example "config".
   *
   * @param attr the attribute value
   */
  public void setFileAttr(final String attr) {
    fileAttr = attr == null ? "" : attr;
  }

  /** @return the file path relative to the pack */
  public String getName() {
    return name;
  }

  /** @return the file category */
  public String getCategory() {
    return category;
  }

  /** @return the file attr, "" when absent */
  public String getFileAttr() {
    return fileAttr;
  }
}
