package com.st.microxplorer.plugins.thirdparty.gui.controller;

import com.st.microxplorer.plugins.thirdparty.model.ModelComponent;

/**
 * One variant of a component, as listed in the variant combo box; it shows its variant name.
 */
public class VariantItem extends ComponentItem {

  public VariantItem(ModelComponent component) {
    super(component);
  }

  /**
   * @return the variant name
   */
  @Override
  public String toString() {
    // The combo box shows this text, so it is what the user sees for the item.
    return getVariant();
  }
}
