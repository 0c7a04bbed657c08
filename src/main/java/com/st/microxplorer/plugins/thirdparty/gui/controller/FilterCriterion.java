package com.st.microxplorer.plugins.thirdparty.gui.controller;

/**
 * Component property that the dialog's filter lists select on; each criterion keeps the label
 * shown above its list.
 */
public enum FilterCriterion {
  PACK_VENDOR("Pack vendor"),
  VENDOR("Vendor"),
  CLASS("Class"),
  GROUP("Group"),
  SUBGROUP("Sub-group"),
  VARIANT("Variant");

  /**
   * Display text only; QueryFilter picks the component getter by constant, never by label.
   */
  private final String label;

  FilterCriterion(String label) {
    this.label = label;
  }

  /**
   * @return the title shown for this criterion in the filter panel
   */
  public String getLabel() {
    return label;
  }
}
