/*
 * Represents a pack whose components come from a middleware already built into the MCU model, so
 * it always reports itself as downloaded, compatible, outside preferences and not migratable. The
 * constructor looks up the middleware by the upper-cased pack name, binds each component to its
 * MCU modes, and subscribes to mode-change and end-of-config-load events from the shared system
 * object. On either event, propertyChange recomputes every component's selection and pushes it to
 * the model. The pack's own selection is therefore derived from its components rather than stored.
 * removeListener undoes the subscriptions.
 */
package com.st.microxplorer.plugins.thirdparty.model;

import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcu.Middleware;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugins.thirdparty.util.MigrationVersion;
import com.st.microxplorer.plugins.thirdparty.xml.XmlIntegratedPack;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Model class used to represent a Integrated Pack
 *
 */
public class ModelIntegratedPack extends ModelPack implements PropertyChangeListener {
    private static final Logger LOGGER = LogManager.getLogger(ModelIntegratedPack.class);
    
  
    private final MxSystem sys = MxSystem.getMxSystem();

    public ModelIntegratedPack(XmlIntegratedPack swPack, ThirdPartyModel model) {
        super(swPack, model);
        
        final Mcu mcu = MxSystem.getMxMcu();
        // Pack names are matched in upper case, so a pack named "Abc" looks for an IP named "ABC".
        IP ip = mcu.getIpByName(getName().toUpperCase());
        
        sys.addPropertyChangeListener("EventMcuChangeMode", this);
        sys.addPropertyChangeListener("EventGuiEndLoadConfig", this);

        if (ip instanceof Middleware) {
        	Middleware middleware = (Middleware) ip;
            // The cast holds because the base constructor creates ModelIntegratedComponent
            // instances when the pack is of this type.
            for (ModelComponent component : components) {
                ((ModelIntegratedComponent) component).associateMcuModes(middleware);
            }
        } else {
            // The components then stay unbound to any MCU mode, but construction still completes
            // and the listeners stay registered.
            LOGGER.warn("Cannot find a middleware corresponding to integrated pack " + getName());
        }
    }

    @Override
    public PackStatus getPackStatus() {
        return PackStatus.DOWNLOADED_WITH_IP_MODE;
    }

    @Override
    public boolean isDownloaded() {
        return true;
    }

    @Override
    public boolean hasSelectedComponents() {
        for (ModelComponent component: components) {
            if (component.isSelected()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isCompatible() {
        return true;
    }

    @Override
    public String getCompatibilityHtmlDescription() {
        return "";
    }

    @Override
    public boolean isInPreferences() {
        return false;
    }

    @Override
    public List<MigrationVersion> getMigrationList() {
        return new ArrayList<MigrationVersion>(0);
    }

    @Override
    public boolean canBeMigrated() {
        return false;
    }

    @Override
    public void setInPreferences(boolean newStatus) {
        // Nothing to do, integrated pack cannot be added/removed from preferences
    }

    /**
     * The pack counts as selected as soon as one component is selected; with no components it is
     * unselected.
     */
    @Override
    public boolean isSelected() {
        return hasSelectedComponents();
    }

    @Override
    public void setSelected(boolean newStatus) {
        // Nothing to do, the selection depends on the mode chosen for the components.
    }

    @Override
    public void setDownloaded(PackStatus newStatus) {
        // Nothing to do, integrated pack cannot be unpopulated
    }

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Both subscribed events take this same path, and the event content is not inspected.
		for (ModelComponent component: components) {
            ((ModelIntegratedComponent) component).updateSelected();
            model.changeComponentState(component, component.isSelected());
	   }
	}
	
	/**
	 * Call this when the pack is discarded; otherwise the shared system object keeps a reference
	 * to it and keeps calling propertyChange.
	 */
	public void removeListener() {
		sys.removePropertyChangeListener("EventMcuChangeMode", this);
		sys.removePropertyChangeListener("EventGuiEndLoadConfig", this);
	}
}
