/* Stand-in for the pack-creator mode library, not the real library: a board support dependency of a
 * mode (<BspDependency Name Comment> in a mode file). */
package com.st.ipmodeconfigmanager.xmlManager.ipmode;

/**
 * A board support component that a mode depends on.
 */
public class BspDependency {

  private final String name;
  private final String comment;

  /**
   * @param name the name of the board support component
   * @param comment the comment, "" when none
   */
  public BspDependency(String name, String comment) {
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
