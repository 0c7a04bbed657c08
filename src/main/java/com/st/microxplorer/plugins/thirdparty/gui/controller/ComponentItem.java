/*
 * Represents one component, which may carry variants added after construction. When variants
 * exist, selection and dependency status come from them instead of from the wrapped component, and
 * deniers are rebuilt from the model on each request.
 */
package com.st.microxplorer.plugins.thirdparty.gui.controller;

import com.st.microxplorer.plugins.thirdparty.model.DependencyStatus;
import com.st.microxplorer.plugins.thirdparty.model.ModelComponent;

import java.util.ArrayList;
import java.util.List;

public class ComponentItem extends AbstractItem {

  /**
   * Still null while the base constructor runs buildUnsupportedPdscFeatures, which is why that
   * override does not touch it.
   */
  private List<VariantItem> variants = new ArrayList<>(0);

  public ComponentItem(ModelComponent component) {
    super(component);
  }

  @Override
  public String getCondition() {
    return component.getCondition();
  }

  public void addVariant(ModelComponent item) {
    variants.add(new VariantItem(item));
  }

  public List<VariantItem> getVariants() {
    return variants;
  }

  @Override
  public boolean isSelected() {
    // With variants, the component counts as selected when any variant is selected, whatever its
    // own component reports.
    if (variants.isEmpty()) {
      return component.isSelected();
    } else {
      for (VariantItem variant : variants) {
        if (variant.isSelected()) {
          return true;
        }
      }
      return false;
    }
  }

  @Override
  public DependencyStatus getDependencyStatus() {
    DependencyStatus status = DependencyStatus.UNKNOWN;
    if (variants.isEmpty()) {
      if (component.isSelected()) {
        status = component.getDependencyStatus();
      }
    } else {
      // The first selected variant in insertion order decides the status and the loop stops, so
      // other selected variants are ignored; with none selected the result stays UNKNOWN.
      for (VariantItem item : variants) {
        if (item.isSelected()) {
          status = item.getDependencyStatus();
          break;
        }
      }
    }
    return status;
  }

  @Override
  protected void buildUnsupportedPdscFeatures() {
    // MaxInstances > 1 is not managed
    if (getMaxInstances() > 1) {
      // Example: a max instances value of 2 adds this one entry; 1 or 0 adds nothing.
      unsupportedPdscFeatures.add("Max instances above 1");
    }
  }

  @Override
  public List<AbstractItem> getDeniers() {
    // Clearing first keeps repeated calls from piling up entries; every call builds new item
    // objects, and the same list object is refilled in place.
    deniers.clear();
    for (ModelComponent denier : component.getDeniers()) {
      // A denier with an empty variant becomes a plain ComponentItem, any other becomes a
      // VariantItem.
      if (denier.getVariant().isEmpty()) {
        deniers.add(new ComponentItem(denier));
      } else {
        deniers.add(new VariantItem(denier));
      }
    }
    return deniers;
  }

}
