/* Stand-in for the host application's version descriptor, not the real host: numeric versions compared part by part. */
package com.st.microxplorer.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A version such as "2.10.1": numeric parts compared one by one, so 1.10 is higher than 1.9. A
 * part that does not start with digits counts as 0; missing parts count as 0.
 */
public class VersionDescriptor implements Comparable<VersionDescriptor> {

  /** The first part, 0 when the text has none. */
  public final Integer major;

  private final String text;
  private final List<Integer> parts = new ArrayList<>();

  /**
   * @param version the version text, may be null or empty
   */
  public VersionDescriptor(String version) {
    text = version == null ? "" : version.trim();
    for (String part : text.split("[.\\-_]")) {
      int end = 0;
      while (end < part.length() && end < 9 && Character.isDigit(part.charAt(end))) {
        end++;
      }
      parts.add(end == 0 ? 0 : Integer.parseInt(part.substring(0, end)));
    }
    major = parts.get(0);
  }

  /**
   * @param other the version to compare with
   * @return negative, 0 or positive when this version is lower, equal or higher
   */
  @Override
  public int compareTo(VersionDescriptor other) {
    int size = Math.max(parts.size(), other.parts.size());
    for (int i = 0; i < size; i++) {
      int mine = i < parts.size() ? parts.get(i) : 0;
      int theirs = i < other.parts.size() ? other.parts.get(i) : 0;
      if (mine != theirs) {
        return Integer.compare(mine, theirs);
      }
    }
    return 0;
  }

  /**
   * @param other the version to compare with
   * @return true when this version is strictly higher
   */
  public boolean isHigherThan(VersionDescriptor other) {
    return compareTo(other) > 0;
  }

  /**
   * @param other the version to compare with
   * @return true when this version is strictly lower
   */
  public boolean isLowerThan(VersionDescriptor other) {
    return compareTo(other) < 0;
  }

  @Override
  public String toString() {
    return text;
  }
}
