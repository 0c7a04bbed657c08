/*
 * Adapts a third-party pack's model components to the SwPack description interfaces. The outer
 * object keeps a repository path and a map of mode descriptions keyed by mode name. Each mode
 * wraps one ModelComponent and collects the component wrappers and API descriptions that are added
 * to it later. Component and mode getters forward to the wrapped ModelComponent on every call,
 * except the reference parameter name, which is built once and cached. Modes are created only
 * through addModeDescription, which also assigns the index that orders them.
 */
package com.st.microxplorer.plugins.thirdparty;

import com.st.components.pdscmanager.xml.apis.Api;
import com.st.microxplorer.mcu.SwPackApiDescription;
import com.st.microxplorer.mcu.SwPackComponentDescription;
import com.st.microxplorer.mcu.SwPackDescription;
import com.st.microxplorer.mcu.SwPackDiagnosticSeverity;
import com.st.microxplorer.mcu.SwPackModeDescription;
import com.st.microxplorer.mcu.ThirdPartySw;
import com.st.microxplorer.plugins.thirdparty.model.ModelComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ThirdPartySwPackDescription implements SwPackDescription {

	public static class ThirdPartySwPackComponentDescription
			implements SwPackComponentDescription {

		private final ModelComponent component;
		/**
		 * Filled lazily by getRefParamName and never recomputed, so later changes to the
		 * component's bundle, class, group or subgroup are not reflected.
		 */
		private String paramName = null;

		public ThirdPartySwPackComponentDescription(
				ModelComponent component) {
			this.component = component;
		}

		/*
		 * (non-Javadoc)
		 * @see com.st.microxplorer.mcu.SwPackComponentDescription#getVendor()
		 */
		@Override
		public String getVendor() {
			return component.getVendor();
		}

		public String getPdscClass() {
			return component.getPdscClass();
		}

		@Override
		public String getGroup() {
			return component.getGroup();
		}

		@Override
		public String getSubgroup() {
			return component.getSubGroup();
		}

		@Override
		public String getVariant() {
			return component.getVariant();
		}

		public String getVersion() {
			return component.getVersion();
		}

		public String getApiVersion() {
			return component.getApiVersion();
		}

		public String getDescription() {
			return component.getDescription();
		}

		public String getDocumentation() {
			return component.getDoc();
		}

		public List<String> getComponentsDoc() {
			return component.getComponentsDoc();
		}

		public String getDiagnostic() {
			return component.getDiagnostic();
		}

		public SwPackDiagnosticSeverity getSeverity() {
			return component.getSeverity();
		}

		@Override
		public String getRefParamName() {
			if (paramName == null) {
				paramName = buildParamName(component);
			}
			return paramName;

		}

		public List<String> getPeripherals() {
			return component.getPeripheral();
		}

		/**
		 * Joins the parts with the separators Cc and Jj before normalization. Bundle B, class C,
		 * group G and subgroup S give BCcCJjGJjS, while an empty bundle and subgroup give just
		 * CJjG. Bundle and subgroup must be non-null because isEmpty is called on them.
		 */
		private static String buildParamName(ModelComponent component) {
			StringBuilder name = new StringBuilder();
			final String bundle = component.getBundle();
			if (!bundle.isEmpty()) {
				name.append(bundle);
				name.append("Cc");
			}
			name.append(component.getPdscClass());
			name.append("Jj");
			name.append(component.getGroup());
			final String subgroup = component.getSubGroup();
			if (!subgroup.isEmpty()) {
				name.append("Jj");
				name.append(subgroup);
			}

			return ThirdPartySw
					.normalizePdscString(name.toString());
		}

	}

	public static class ThirdPartySwPackApiDescription implements SwPackApiDescription {

		private final List<String> files;
		private final String pdscClass;
		private final String group;
		private final String id;

		/**
		 * Reads class, group and file list once. The id joins class and group with a colon, so
		 * class C and group G give C:G.
		 */
		public ThirdPartySwPackApiDescription(Api api) {
			pdscClass = api.getCClass();
			group = api.getGroup();
			files = api.getFilesPathList();
			id = pdscClass + ":" + group;
		}

		public String getPdscClass() {
			return pdscClass;
		}

		public String getGroup() {
			return group;
		}

		public List<String> getFiles() {
			return files;
		}

		public String getId() {
			return id;
		}

	}

	public static class ThirdPartySwPackModeDescription
			implements
				Comparable<ThirdPartySwPackModeDescription>,
				SwPackModeDescription {

		/**
		 * Ordering key for compareTo, set by the outer addModeDescription from the map size at
		 * insertion.
		 */
		public final Integer index;

		/**
		 * Exposed directly and also returned by the getters, so callers that add to these lists
		 * change the mode itself.
		 */
		public final List<SwPackComponentDescription> subComponents = new ArrayList<>();
		public final List<SwPackApiDescription> apis = new ArrayList<>();

		private final ModelComponent component;
		/**
		 * Starts empty, and setRepository skips null, so getRepository never returns null.
		 */
		private String repository = "";
		private final String modeName;
		private final String internalModeName;

		public ThirdPartySwPackModeDescription(ModelComponent component,
				String modeName, String internalModeName, int index) {
			this.index = index;
			this.component = component;
			this.modeName = modeName;
			this.internalModeName = internalModeName;
		}

		public String getVendor() {
			return component.getVendor();
		}

		public String getPackName() {
			return component.getPackName();
		}

		public String getPackVersion() {
			return component.getPackVersion();
		}

		public String getBundle() {
			return component.getBundle();
		}

		public String getPdscClass() {
			return component.getPdscClass();
		}

		public String getGroup() {
			return component.getGroup();
		}

		public String getDiagnostic() {
			return component.getDiagnostic();
		}

		public String getRepository() {
			return this.repository;
		}

		/*
		 * (non-Javadoc)
		 * @see com.st.microxplorer.mcu.SwPackModeDescription#getModeName()
		 */
		@Override
		public String getModeName() {
			return modeName;
		}

		public String getInternalModeName() {
			return internalModeName;
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * com.st.microxplorer.mcu.SwPackModeDescription#setRepository(java.lang.
		 * String)
		 */
		@Override
		public void setRepository(String path) {
			if (path != null) {
				this.repository = path;
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.st.microxplorer.mcu.SwPackModeDescription#
		 * addComponentDescription(java.lang.Object)
		 */
		@Override
		public boolean addComponentDescription(Object object) {
			// An object that is not a ModelComponent leaves the list unchanged and yields false.
			boolean status = false;
			// Verify input argument
			if (object instanceof ModelComponent) {
				subComponents.add(new ThirdPartySwPackComponentDescription(
						(ModelComponent) object));
				status = true;
			}
			return status;
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * com.st.microxplorer.mcu.SwPackModeDescription#getComponentDescriptions
		 * ()
		 */
		@Override
		public List<SwPackComponentDescription> getComponentDescriptions() {
			return subComponents;
		}

		/*
		 * (non-Javadoc)
		 * @see com.st.microxplorer.mcu.SwPackModeDescription#
		 * addApiDescriptions(java.util.List)
		 */
		@Override
		public void addApiDescriptions(List<Api> apis) {
			// Each Api is appended after the existing ones, so passing the same list twice adds
			// duplicates.
			for (Api api : apis) {
				this.apis.add(new ThirdPartySwPackApiDescription(api));
			}
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * com.st.microxplorer.mcu.SwPackModeDescription#getApiDescriptions()
		 */
		@Override
		public List<SwPackApiDescription> getApiDescriptions() {
			return apis;
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * java.lang.Comparable#compareTo(java.lang.Object)
		 */
		@Override
		public int compareTo(ThirdPartySwPackModeDescription o) {
			return this.index.compareTo(o.index);
		}

		/**
		 * Returns the vendor of the first sub-component, in insertion order, whose group matches.
		 * An empty subGroup or variant acts as a wildcard, so group G, empty subgroup and variant
		 * V match any component in G with variant V. With no match, the mode component's own
		 * vendor is returned. All three arguments must be non-null.
		 */
		public String getComponentVendor(String group, String subGroup,
				String variant) {

			for (SwPackComponentDescription component : subComponents) {

				if (group.equals(component.getGroup())
						&& (subGroup.isEmpty()
								|| subGroup.equals(component.getSubgroup()))
						&& (variant.isEmpty()
								|| variant.equals(component.getVariant()))) {
					return component.getVendor();
				}
			}
			return getVendor();
		}

	}

	/**
	 * TreeMap sorts keys in natural String order, so getModeDescriptions iterates by mode name,
	 * not by index. Adding an existing name replaces the previous mode.
	 */
	private final Map<String, SwPackModeDescription> modes = new TreeMap<>();
	private final String repository;

	public ThirdPartySwPackDescription(String repository) {
		this.repository = repository;
	}

	public String getRepository() {
		return repository;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.st.microxplorer.mcu.SwPackDescription#getModeDescription(java.lang.
	 * String)
	 */
	@Override
	public SwPackModeDescription getModeDescription(String modeName) {
		// Null for an unknown mode name.
		return modes.get(modeName);
	}

	/*
	 * (non-Javadoc)
	 * @see com.st.microxplorer.mcu.SwPackDescription#getModeDescriptions()
	 */
	@Override
	public Collection<SwPackModeDescription> getModeDescriptions() {
		return modes.values();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.st.microxplorer.mcu.SwPackDescription#addModeDescription(java.lang.
	 * String, java.lang.String, java.lang.Object)
	 */
	@Override
	public SwPackModeDescription addModeDescription(String modeName,
			String internalModeName, Object component) {
		// Any component other than a ModelComponent creates nothing and returns null.
		if (component instanceof ModelComponent) {
			SwPackModeDescription modeDescription = new ThirdPartySwPackModeDescription(
					(ModelComponent) component, modeName, internalModeName,
					modes.size() - 1);
			modes.put(modeName, modeDescription);
			return modeDescription;
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.st.microxplorer.mcu.SwPackDescription#removeAllModes()
	 */
	@Override
	public void removeAllModes() {
		// After clearing, the next mode added gets index -1 again.
		modes.clear();
	}

}
