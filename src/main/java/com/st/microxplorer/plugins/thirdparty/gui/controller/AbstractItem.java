/*
 * Wraps one ModelComponent as a node of the GUI item tree, passing most queries straight through
 * to that component. Subclasses decide how dependency status is combined and which PDSC features
 * go into the shared unsupported-features list, which they fill through a hook called once from
 * the constructor. The deniers list is shared state that subclasses may rebuild; here it is only
 * handed out.
 */
package com.st.microxplorer.plugins.thirdparty.gui.controller;

import com.st.microxplorer.plugins.thirdparty.model.DependencyStatus;
import com.st.microxplorer.plugins.thirdparty.model.ModelComponent;
import com.st.microxplorer.plugins.thirdparty.model.PackStatus;
import com.st.microxplorer.plugins.thirdparty.util.MigrationVersion;
import com.st.microxplorer.util.VersionDescriptor;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractItem {

  protected ModelComponent component;

  /**
   * Filled only by the subclass hook during construction; the getter returns this same list, so
   * callers see and can change it directly.
   */
  protected final List<String> unsupportedPdscFeatures = new ArrayList<>();

  /**
   * Nothing here adds to this list; ComponentItem clears and refills it on each getDeniers call.
   */
  protected final List<AbstractItem> deniers = new ArrayList<>();

  public AbstractItem(ModelComponent component) {
    this.component = component;
    // This runs before the subclass constructor body and its field initializers, so overrides may
    // use component and unsupportedPdscFeatures but see their own fields still null.
    buildUnsupportedPdscFeatures();
  }

  public String getPackVendor() {
    return component.getPackVendor();
  }

  public String getPackName() {
    return component.getPackName();
  }

  public String getPackVersion() {
    return component.getPackVersion();
  }

  public VersionDescriptor getPackVersionDescriptor() {
    return component.getPackVersionDescriptor();
  }

  public String getPackFullName() {
    return component.getPackFullName();
  }

  /**
   * Reads status through the component's pack on every call; PackItem overrides this with the pack
   * it captured at construction.
   */
  public PackStatus getPackStatus() {
    return component.getPack().getPackStatus();
  }

  public String getPackDescription(){
     return component.getPackDescription();
  }

  public boolean packIsSelected() {
    return component.packIsSelected();
  }

  public boolean packIsCompatible() {
    return component.packIsCompatible();
  }

  public boolean packIsInPreferences() {
    return component.packIsInPreferences();
  }

  public boolean packIsDownloaded() {
    return component.packIsDownloaded();
  }

  public String getPackCompatibilityHtmlDescription() {
    return component.getPackCompatibilityHtmlDescription();
  }

  public boolean packIsDeprecated() {
    return component.packIsDeprecated();
  }

  public String getPackDeprecationDate() {
    return component.getPackDeprecationDate();
  }

  public boolean packHasReplacement() {
    return component.packHasReplacement();
  }

  public String getPackReplacement() {
    return component.getPackReplacement();
  }

  public String getBundle() {
    return component.getBundle();
  }

  public String getVendor() {
    return component.getVendor();
  }

  public String getPdscClass() {
    return component.getPdscClass();
  }

  public String getGroup() {
    return component.getGroup();
  }

  public String getSubGroup() {
    return component.getSubGroup();
  }

  public String getVariant() {
    return component.getVariant();
  }

  public String getDescription() {
    return component.getDescription();
  }

  public String getVersion() {
    return component.getVersion();
  }

  public Long getId() {
    return component.getId();
  }

  public String getCondition() {
    return component.getCondition();
  }

  public String getApi() {
    return component.getApi();
  }

  public String getApiVersion() {
    return component.getApiVersion();
  }

  public String getLicense() {
    return component.getLicense();
  }

  public String getDoc() {
    return component.getDoc();
  }

  public String getRepository() {
    return component.getRepository();
  }

  /**
   * Each subclass combines the status of its own children or variants, starting from UNKNOWN when
   * nothing applies.
   */
  public abstract DependencyStatus getDependencyStatus();

  public boolean hasLabel() {
    return component.hasLabel();
  }

  public String getLabelVersion() {
    return component.getLabelVersion();
  }

  public boolean isEnabled() {
    return component.isEnabled();
  }

  public boolean isSelected() {
    return component.isSelected();
  }

  public int getMaxInstances() {
    return component.getMaxInstances();
  }

  public List<String> getUnsupportedPdscFeatures() {
    return unsupportedPdscFeatures;
  }

  public boolean packCanBeMigrated() {
    return component.packCanBeMigrated();
  }

  public List<MigrationVersion> getPackMigrationList() {
    return component.getPackMigrationList();
  }

  public ModelComponent getComponent() {
    return component;
  }

  protected abstract void buildUnsupportedPdscFeatures();

  /**
   * Example: group "Device" with subgroup "" gives "Device"; with subgroup "HAL" it gives
   * "Device/HAL". BundleItem uses this string as its map key.
   */
  public static String getGroupName(ModelComponent component) {
    if (component.getSubGroup().isEmpty())
      return component.getGroup();
    else
      return component.getGroup() + "/" + component.getSubGroup();
  }

  public List<String> getComponentsDoc() {
    return component.getComponentsDoc();
  }

  /**
   * Returns the live list without rebuilding it; subclasses that compute deniers override this.
   */
  public List<AbstractItem> getDeniers() {
    return deniers;
  }

}
