/*
 * Groups the components of one bundle by their group/subgroup name, keeping first-seen order.
 * Items that share a name but carry a variant are attached as variants of the same ComponentItem,
 * and the bundle's dependency status combines only the selected components.
 */
package com.st.microxplorer.plugins.thirdparty.gui.controller;

import com.st.microxplorer.plugins.thirdparty.model.DependencyStatus;
import com.st.microxplorer.plugins.thirdparty.model.ModelComponent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BundleItem extends AbstractItem {

  private Map<String, ComponentItem> components = new LinkedHashMap<>();

  public BundleItem(ModelComponent component) {
    super(component);
  }

  public void addComponent(ModelComponent item) {
    ComponentItem child;
    // Items with the same group and subgroup share one ComponentItem; the first such item becomes
    // that child's own component.
    String compId = PackItem.getGroupName(item);
    if (components.containsKey(compId)) {
      child = components.get(compId);
    } else {
      child = new ComponentItem(item);
      components.put(compId, child);
    }
    // An item with no variant only creates or reuses the entry and adds nothing to it.
    if (!item.getVariant().isEmpty()) {
      child.addVariant(item);
    }
  }

  public List<ComponentItem> getComponents() {
    return new ArrayList<>(components.values());
  }

  @Override
  public DependencyStatus getDependencyStatus() {
    // Unselected components are skipped, so a bundle with nothing selected reports UNKNOWN.
    DependencyStatus status = DependencyStatus.UNKNOWN;
    for (ComponentItem item : components.values()) {
      if (item.isSelected()) {
        status = DependencyStatus.getWorst(status, item.getDependencyStatus());
      }
    }
    return status;
  }

  @Override
  protected void buildUnsupportedPdscFeatures() {
    // nothing to do, a bundle function has no unsupported PDSC feature
  }

}
