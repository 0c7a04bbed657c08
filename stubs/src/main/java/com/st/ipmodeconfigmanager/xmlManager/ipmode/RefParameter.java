/* Stand-in for the pack-creator mode library, not the real library: a reference parameter of a
 * mode file (<RefParameter Name Mode DefaultValue Comment> with its <PossibleValue> children). */
package com.st.ipmodeconfigmanager.xmlManager.ipmode;

import java.util.ArrayList;
import java.util.List;

/**
 * A reference parameter: a named value of a mode, its default value, its possible values and a
 * comment.
 */
public class RefParameter {

  private final String name;
  private final String mode;
  private final String defaultValue;
  private final String comment;
  private final List<String> possibleValues;

  /**
   * @param name the parameter name
   * @param mode the name of the mode it belongs to
   * @param defaultValue the default value
   * @param comment the comment, "" when none
   * @param possibleValues the possible values, copied
   */
  public RefParameter(String name, String mode, String defaultValue, String comment,
      List<String> possibleValues) {
    this.name = str(name);
    this.mode = str(mode);
    this.defaultValue = str(defaultValue);
    this.comment = str(comment);
    this.possibleValues = new ArrayList<>(possibleValues);
  }

  /**
   * A copy of another reference parameter.
   *
   * @param other the one to copy
   */
  public RefParameter(RefParameter other) {
    this(other.name, other.mode, other.defaultValue, other.comment, other.possibleValues);
  }

  /**
   * A copy of another reference parameter.
   *
   * @param other the one to copy
   * @param added true when the pack creator made or edited it; nothing reads that mark, so it
   *     is not kept
   */
  public RefParameter(RefParameter other, boolean added) {
    this(other);
  }

  private static String str(String s) {
    return s == null ? "" : s;
  }

  /** @return the name */
  public String getName() {
    return name;
  }

  /** @return the name of the mode it belongs to, "" when unknown */
  public String getMode() {
    return mode;
  }

  /** @return the default value */
  public String getDefaultValue() {
    return defaultValue;
  }

  /** @return the comment, never null */
  public String getComment() {
    return comment;
  }

  /** @return the possible values (a copy) */
  public List<String> getPossibleValues() {
    return new ArrayList<>(possibleValues);
  }

  /**
   * @return a new mode parameter of the same name that refers to this reference parameter
   */
  public Parameter createParameter() {
    Parameter parameter = new Parameter(name);
    parameter.addRefParameter(this);
    return parameter;
  }
}
