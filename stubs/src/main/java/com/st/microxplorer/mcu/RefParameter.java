/* Stand-in for the host application's IP reference parameter, not the real host: a parameter read from a pack's mode file. */
package com.st.microxplorer.mcu;

import java.util.Collections;
import java.util.List;

/**
 * A reference parameter of a third-party IP: its name, its mode, its default value and the values
 * it may take (any value when none is listed).
 */
public class RefParameter {

  private final String name;
  final String mode;
  final String defaultValue;
  final String comment;
  final List<String> possibleValues;

  /**
   * @param name the parameter name
   * @param mode the name of the mode it belongs to
   * @param defaultValue its default value, "" when none
   * @param comment its comment
   * @param possibleValues the values it may take, empty for any
   */
  public RefParameter(String name, String mode, String defaultValue, String comment, List<String> possibleValues) {
    this.name = name;
    this.mode = mode;
    this.defaultValue = defaultValue;
    this.comment = comment;
    this.possibleValues = Collections.unmodifiableList(possibleValues);
  }

  /** @return the normalized parameter name */
  public String getName() {
    return name;
  }

  /**
   * @param value a value
   * @return true when the parameter may take it (ignoring case)
   */
  boolean accepts(String value) {
    if (possibleValues.isEmpty()) {
      return true;
    }
    for (String possible : possibleValues) {
      if (possible.equalsIgnoreCase(value)) {
        return true;
      }
    }
    return false;
  }
}
