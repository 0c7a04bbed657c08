/*
 * Models a component of an integrated pack, whose selection follows MCU modes instead of user
 * choice. The constructor reads mode names from a "[Modes:a,b]" tag in the XML description.
 * associateMcuModes then collects the matching Mode objects from a Middleware, and updateSelected
 * marks the component selected when any collected mode is set. associateMcuModes must therefore
 * run before updateSelected can ever give true. Pack and diagnostic queries return fixed values,
 * and select, setPeripheral and setDependencyStatus do nothing.
 */
package com.st.microxplorer.plugins.thirdparty.model;

import com.st.ipmodeconfigmanager.xml.FilterComponent;
import com.st.microxplorer.mcu.Middleware;
import com.st.microxplorer.mcu.Mode;
import com.st.microxplorer.mcu.SwPackDiagnosticSeverity;
import com.st.microxplorer.plugins.thirdparty.util.MigrationVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Model for a component of an integrated package.
 * This is originally initialized by a FilterComponent.
 */
public class ModelIntegratedComponent extends ModelComponent {

	private static final Logger LOGGER=LogManager.getLogger(ModelIntegratedComponent.class);
	/**
	 * Matches "[Modes:" followed by comma-separated word tokens and "]". For example,
	 * "[Modes:ModeA,ModeB]" captures "ModeA,ModeB". A space, as in "[Modes:A, B]", prevents the
	 * match.
	 */
	private static final Pattern MODES_DESCRIPTION = Pattern.compile("\\[Modes:(\\w+(?:,\\w+)*)\\]");
	
	private final List<String> modeNames;
	private final List<Mode> modes=new ArrayList<>();
	/**
	 * Separate from the superclass field. Only updateSelected writes it.
	 */
	private boolean selected=false;
	
	
	public ModelIntegratedComponent(FilterComponent filterComponent,	ModelIntegratedPack modelPack) {
		super(filterComponent, modelPack);
		// Fixed at OK because setDependencyStatus is overridden to ignore updates.
		this.dependencyStatus = DependencyStatus.OK;
		
		/* Get related modes */
		Matcher m=MODES_DESCRIPTION.matcher(filterComponent.getDescription());
		// The description is read from the FilterComponent directly, because getDescription is
		// overridden to return "". Only the first tag found is used.
		if(m.find()){
			modeNames = Arrays.asList(StringUtils.split(m.group(1), ","));
		}else{
			// No modes found
			modeNames = new ArrayList<>();
			// With no tag, the name list stays empty, so no mode ever matches and the component
			// never becomes selected.
			LOGGER.warn("No mode defined for component "+filterComponent.getId());
		}
	}

	@Override
	public String getDescription(){
		return "";
	}
	
	@Override
    public boolean packIsCompatible(){
		return true;
	}

	@Override
	public String getPackCompatibilityHtmlDescription(){
		return "";
	}

	@Override
	public boolean packIsInPreferences() {
		return false;
	}
	
	@Override
    public boolean packIsDeprecated(){
		return false;
	}
	
	@Override
    public String getPackDeprecationDate(){
		return "";
	}

	@Override
	public boolean packHasReplacement(){
		return false;
	}

	@Override
	public String getPackReplacement(){
		return "";
	}

	@Override
	public void setDependencyStatus(DependencyStatus dependencyStatus) {
		// Dependency is always ok as this is an integrated pack
	}

	@Override
	public boolean hasLabel() {
		return false;
	}

	@Override
	public String getLabelVersion(){
		return "";
	}
	
	@Override
	public boolean isSelected(){
		return selected;
	}

	public List<Mode> getModes() {
		return modes;
	}

	@Override
	public boolean packIsDownloaded(){
		return true;
	}
	
	@Override
	public int getMaxInstances(){
		return 1;
	}

	@Override
	public boolean packCanBeMigrated() {
		return false;
	}

	@Override
	public List<MigrationVersion> getPackMigrationList() {
        return new ArrayList<>(0);
	}

	@Override
	public void select(final boolean status) {
		// Not used for integrated packs				
	}


	@Override
	public void setPeripheral(List<String> peripherals) {
		// Nothing to do, not used for integrated packs
	}

	@Override
	public String getDiagnostic() {
		return "";
	}

	@Override
	public SwPackDiagnosticSeverity getSeverity() {
		return SwPackDiagnosticSeverity.NONE;
	}

	@Override
	public List<String> getPeripheral() {
        return new ArrayList<>(0);
	}

	/**
	 * Search related modes and set internals
	 * @param middleware Board middleware
	 */
	public void associateMcuModes(final Middleware middleware) {
		// Names are matched exactly, and each call appends to modes, so calling it twice stores
		// matching modes twice.
		for (Mode mode : middleware.getAvailableModes()) {
			if (modeNames.contains(mode.getName())) {
				modes.add(mode);
			}
		}
		
		if (modes.isEmpty()) {
			LOGGER.warn("Modes not found for component " + this.getId());
		}
	}
	
	/**
	 * Update internal state as a function of the modes
	 */
	void updateSelected(){
		// True as soon as one associated mode is set. With no associated modes the component is
		// deselected.
		boolean newState = false;
		for (Mode mode : modes) {
			if(mode.isSet()){
				newState = true;
				break;
			}
		}
		selected=newState;
	}

}
