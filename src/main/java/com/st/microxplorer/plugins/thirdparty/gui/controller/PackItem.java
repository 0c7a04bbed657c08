/*
 * Represents one pack and the items under it. Each added component goes either to a ComponentItem
 * keyed by class, group and subgroup when it has no bundle name, or to a BundleItem keyed by
 * bundle and class. Children keep first-seen order, and pack-level queries use the ModelPack
 * captured from the first component.
 */
package com.st.microxplorer.plugins.thirdparty.gui.controller;

import com.st.microxplorer.plugins.thirdparty.model.DependencyStatus;
import com.st.microxplorer.plugins.thirdparty.model.ModelComponent;
import com.st.microxplorer.plugins.thirdparty.model.ModelPack;
import com.st.microxplorer.plugins.thirdparty.model.PackStatus;
import com.st.microxplorer.plugins.thirdparty.util.MigrationVersion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PackItem extends AbstractItem {

  /**
   * children list, where value is an instance of BundleItem or ComponentItem
   */
  private Map<String, AbstractItem> children = new LinkedHashMap<>();

  /**
   * Taken once from the first component, so later components of the same pack do not replace it.
   */
  private final ModelPack pack;

  public PackItem(ModelComponent component) {
    super(component);
    pack = component.getPack();
  }

  public void addBundle(ModelComponent item) {
    String compId;
    String bundleName = item.getBundle();
    if (bundleName.isEmpty()) {
      // Example: class "Device", group "Startup" and an empty subgroup give the key
      // "Device#Startup#"; bundled items with bundle "X" and class "Device" use "X#Device" below.
      compId = item.getPdscClass() + "#" + item.getGroup() + "#"
          + item.getSubGroup();
      ComponentItem child;
      if (children.containsKey(compId)) {
        // The cast relies on this key having been stored with a ComponentItem by this same branch.
        child = (ComponentItem) children.get(compId);
      } else {
        child = new ComponentItem(item);
        children.put(compId, child);
      }
      if (!item.getVariant().isEmpty()) {
        // As in BundleItem, an item without a variant only creates or reuses the child.
        child.addVariant(item);
      }
    } else {
      compId = bundleName + "#" + item.getPdscClass();
      BundleItem bundle;
      if (children.containsKey(compId)) {
        bundle = (BundleItem) children.get(compId);
      } else {
        bundle = new BundleItem(item);
        children.put(compId, bundle);
      }
      bundle.addComponent(item);
    }
  }

  public List<AbstractItem> getChildren() {
    // Returns a copy, so callers cannot change the children map through it.
    return new ArrayList<>(children.values());
  }

  @Override
  public PackStatus getPackStatus() {
    return pack.getPackStatus();
  }

  @Override
  public DependencyStatus getDependencyStatus() {
    // Unlike BundleItem, every child is combined whether selected or not; children with nothing
    // selected report UNKNOWN themselves.
    DependencyStatus status = DependencyStatus.UNKNOWN;
    for (AbstractItem child : children.values()) {
      status = DependencyStatus.getWorst(status, child.getDependencyStatus());
    }
    return status;
  }

  public String getPackGlobalName() {
    return pack.getGlobalName();
  }

  @Override
  public String getPackFullName() {
    return pack.getFullName();
  }

  public boolean isInPreferences() {
    return pack.isInPreferences();
  }

  public boolean hasSelectedComponents() {
    return pack.hasSelectedComponents();
  }

  public List<MigrationVersion> getMigrationList() {
    return pack.getMigrationList();
  }

  public boolean canBeMigrated() {
    return pack.canBeMigrated();
  }

  @Override
  public String toString() {
    // Lists that show this item therefore display the pack version text.
    return pack.getVersion();
  }

  @Override
  protected void buildUnsupportedPdscFeatures() {
    // nothing to do
  }

}
