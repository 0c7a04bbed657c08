/* Stand-in for the host application's IP reference parameter, not the real host: a parameter read from a pack's mode file. */
package com.st.microxplorer.mcu;

import java.util.List;

/**
 * A reference parameter of a third-party IP: its name and the values it may take (any value when
 * none is listed).
 */
public class RefParameter {

  private final String name;
  private final List<String> possibleValues;

  /**
   * @param name the parameter name
   * @param possibleValues the values it may take, empty for any
   */
  public RefParameter(String name, List<String> possibleValues) {
    this.name = name;
    this.possibleValues = possibleValues;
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
