package com.st.microxplorer.plugins.thirdparty.model;

/**
 * Dependency state of a component. Declared from the least to the most severe, UNKNOWN (no status)
 * first.
 */
public enum DependencyStatus {
  UNKNOWN,
  OK,
  MCU_COMPATIBLE,
  OK_WITH_INTERNAL,
  OK_WITH_INTERNAL_OR_EXTERNAL,
  OK_WITH_EXTERNAL,
  KO,
  PERIPHERAL_INCOMPATIBLE,
  MCU_INCOMPATIBLE;

  /**
   * @return the more severe of the two statuses; UNKNOWN and null give way to the other one
   */
  public static DependencyStatus getWorst(DependencyStatus a, DependencyStatus b) {
    if (a == null) {
      return b == null ? UNKNOWN : b;
    }
    if (b == null) {
      return a;
    }
    // The severity is the declaration order, so reordering the constants changes the results. Ties
    // return a; UNKNOWN has ordinal 0, so any other status wins over it.
    return a.ordinal() >= b.ordinal() ? a : b;
  }
}
