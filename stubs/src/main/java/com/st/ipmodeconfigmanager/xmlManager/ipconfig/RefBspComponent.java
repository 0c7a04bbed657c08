/* Stand-in for the pack-creator config library, not the real library: a board support component
 * of a config file (<RefBspComponent Name Comment>). */
package com.st.ipmodeconfigmanager.xmlManager.ipconfig;

/**
 * A board support component that the modes may depend on.
 */
public class RefBspComponent {

  private final String name;
  private final String comment;

  /**
   * @param name the component name
   * @param comment the comment, "" when none
   */
  public RefBspComponent(String name, String comment) {
    this.name = name == null ? "" : name;
    this.comment = comment == null ? "" : comment;
  }

  /** @return the name */
  public String getName() {
    return name;
  }

  /** @return the comment */
  public String getComment() {
    return comment;
  }
}
