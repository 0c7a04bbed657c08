/*
 * Component of a third-party pack: it keeps its filter-component XML node and its own peripheral
 * list, and forwards pack-level questions about preferences, labels and migration to the owning
 * ModelThirdPartyPack.
 */
package com.st.microxplorer.plugins.thirdparty.model;

import com.st.ipmodeconfigmanager.xml.FilterComponent;
import com.st.microxplorer.plugins.thirdparty.util.MigrationVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * Model class used to represent a third party component
 * 
 *
 */
public class ModelThirdPartyComponent extends ModelComponent {

    private ModelThirdPartyPack pack;
    private FilterComponent xmlNode;

    private List<String> peripheral = new ArrayList<String>();
    /**
     * Nothing in this class assigns it after this initializer, so getPeripheralStatus returns it
     * unchanged.
     */
    private String peripheralStatus = "";

    public ModelThirdPartyComponent(FilterComponent filterComponent, ModelThirdPartyPack pack) {
        super(filterComponent, pack);
        this.pack = pack;
        this.xmlNode = filterComponent;
    }

    @Override
    public boolean packIsInPreferences() {
        return pack.isInPreferences();
    }

    @Override
    public List<String> getComponentsDoc() {
        return this.xmlNode.getComponentsDoc();
    }

    public String getPeripheralStatus() {
        return peripheralStatus;
    }

    @Override
    public List<String> getPeripheral() {
        return peripheral;
    }
    
    @Override
    public void setPeripheral(List<String> peripheral) {
        // The caller's list itself is stored, so later changes made by the caller show through
        // getPeripheral.
        this.peripheral = peripheral;
    }
    
    @Override
    public void setDependencyStatus(DependencyStatus dependencyStatus) {
        this.dependencyStatus = dependencyStatus;
    }

    @Override
    public String getLabelVersion() {
        return pack.getLabelVersion();
    }

    @Override
    public boolean hasLabel() {
        return pack.hasLabel();
    }

    @Override
    public boolean packCanBeMigrated() {
        return pack.canBeMigrated();
    }

    @Override
    public List<MigrationVersion> getPackMigrationList() {
        return pack.getMigrationList();
    }
    
    @Override
    public void select(boolean select) {
        // The stored flag takes the given value whether or not a condition is set.
        if(this.getCondition().isEmpty()) {
            this.selected = select;
        } else {
            this.selected = select;
        }
    }
}
