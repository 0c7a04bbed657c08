/*
 * Abstract base for a pack in the third-party model: it wraps the parsed XML pack, answers
 * descriptive queries from it, and builds the pack's components at construction. Only offers
 * listed under a component entry whose id equals the pack's full name become components. Each one
 * is created as the subclass-specific component type, dropped if the model reports it
 * MCU-incompatible, indexed by id, and added to a lazily built ComponentTree. Lookups and
 * selection reports work on the tree's leaves, while components holds only the entries the tree
 * accepted. Subclasses supply download, compatibility, preference and migration behaviour.
 */
package com.st.microxplorer.plugins.thirdparty.model;

import com.st.components.pdscmanager.xml.apis.Api;
import com.st.ipmodeconfigmanager.xml.FilterComponent;
import com.st.microxplorer.mcu.ThirdPartySw;
import com.st.microxplorer.plugins.thirdparty.model.tree.ComponentTree;
import com.st.microxplorer.plugins.thirdparty.util.MigrationVersion;
import com.st.microxplorer.plugins.thirdparty.xml.Components;
import com.st.microxplorer.plugins.thirdparty.xml.XmlPack;
import com.st.microxplorer.util.VersionDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model class used to represent a Pack
 *
 */
public abstract class ModelPack {

    /**
     * Built on the first getTree call, which already happens during construction through
     * addComponent.
     */
    protected ComponentTree tree;
    protected final ThirdPartyModel model;
    /**
     * Backs the default isSelected and hasSelectedComponents; subclasses may derive selection from
     * their components instead.
     */
    protected boolean selected = false;

    protected final String id;
    protected final String repository;
    private final XmlPack xmlNode;
    private List<String> supportedCores = new ArrayList<String>();

    // List of components and dependencies in the pack
    private final Map<Long, ModelComponent> componentById = new HashMap<Long, ModelComponent>();
    /**
     * Filled only when the tree is first built; getLeaves builds a fresh map instead of returning
     * this one.
     */
    private final Map<Long, ModelComponent> leaves = new HashMap<Long, ModelComponent>();
    /**
     * Holds only the components the tree accepted, in insertion order; componentById can also hold
     * components the tree rejected.
     */
    protected final List<ModelComponent> components = new ArrayList<ModelComponent>();

    /**
     * Runs before subclass field initializers, so createComponent can rely only on the runtime
     * type of this, not on subclass state.
     */
    protected ModelPack(XmlPack pack, ThirdPartyModel model) {
        this.xmlNode = pack;
        this.model = model;
        this.id = pack.getFullName();
        this.repository = model.getPackRepository(id);
        for (Components comp : xmlNode.getComponentList()) {
            // contentEquals compares the exact characters, so the entry id must match the full
            // name exactly, case included.
            if (comp.getId().contentEquals(id)) {
                for (FilterComponent offer : comp.getOfferComponents()) {
                    addComponent(offer);
                }
            }
        }
    }

    public abstract PackStatus getPackStatus();

    public abstract boolean isDownloaded();

    public abstract void setDownloaded(PackStatus newStatus);

    public String getName() {
        return this.xmlNode.getName();
    }

    public String getVendor() {
        return this.xmlNode.getVendor();
    }

    public String getVersion() {
        return this.xmlNode.getVersion();
    }

    public VersionDescriptor getPackVersionDescriptor() {
        return this.xmlNode.getVersionDescriptor();
    }

    public String getGlobalName() {
        return this.xmlNode.getGlobalName();
    }

    public String getFullName() {
        return this.xmlNode.getFullName();
    }

    public String getId() {
        return this.id;
    }

    public String getRepository() {
        return this.repository;
    }

    public String getDescription() {
        return this.xmlNode.getDescription();
    }
    
    public String getPackDescription() {
        return this.xmlNode.getPackDescription();
    }

    public String getLicense() {
        return this.xmlNode.getLicense();
    }
    
    public List<String> getSupportedCores() {
        return this.supportedCores;
    }
    
    public void setSupportedCores(List<String> supportedCores) {
        this.supportedCores = supportedCores;
    }

    public List<String> getKeywords() {
        return this.xmlNode.getKeyWords();
    }

    public List<Api> getApis() {
        return this.xmlNode.getApis();
    }

    public abstract boolean isCompatible();

    public abstract String getCompatibilityHtmlDescription();

    public abstract boolean isInPreferences();

    public abstract void setInPreferences(boolean newStatus);

    /**
     * True for the same pack in a different release: name and vendor are equal and the version
     * differs. With the same name and vendor, versions X and Y give true, while identical versions
     * give false.
     */
    public boolean isAnOtherVersionOf(ModelPack otherPack) {
        return getName().equals(otherPack.getName()) && getVendor().equals(otherPack.getVendor()) && !getVersion().equals(otherPack.getVersion());
    }

    public abstract List<MigrationVersion> getMigrationList();

    public abstract boolean canBeMigrated();

    public boolean isDeprecated() {
        return this.xmlNode.isDeprecated();
    }

    public String getDeprecationDate() {
        return this.xmlNode.getDeprecationDate();
    }

    public boolean hasReplacement() {
        return this.xmlNode.hasReplacement();
    }

    public String getReplacement() {
        return this.xmlNode.getReplacement();
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean hasSelectedComponents() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * This only clears the flag when no leaf is selected; it never sets it to true.
     */
    public void updateSelected() {
        if (getSelectedComponents().isEmpty()) {
            this.setSelected(false);
        }
    }

    /**
     *
     * @return The tree for this pack
     *
     */
    public ComponentTree getTree() {
        // The leaves map is filled only here, so leaves added to the tree after this first build
        // are not reflected in it.
        if (tree == null) {
            tree = new ComponentTree(this);
            for (ModelComponent leaf : tree.getLeaves()) {
            	leaves.put(leaf.getId(), leaf);
            }
        }
        return tree;
    }

    /**
     * Search and return the model component with the given id.
     *
     * @param id full id of the component
     * @return component
     */
    public ModelComponent getComponent(String id) {
        ModelComponent component = null;
        String cClass = null;
        String group = null;
        String sub = null;
        String bundle = null;
        // The key rebuilt for each leaf is [bundle + "Cc"] + class + "Jj" + group [+ "Jj" +
        // subgroup]; with no bundle, class A, group B and subgroup C it is "AJjBJjC". The variant
        // is not part of this key, so among variants the first matching leaf wins.
        String idNormalyze = ThirdPartySw.unnormalizePdscString(id);

        for (ModelComponent cmp : getLeafComponents()) {
            bundle = cmp.getBundle();
            cClass = cmp.getPdscClass();
            group = cmp.getGroup();
            sub = cmp.getSubGroup();
            StringBuilder toFound = new StringBuilder();
            if (!bundle.isEmpty()) {
                toFound.append(bundle + "Cc");
            }
            toFound.append(cClass + "Jj" + group);
            if (!sub.isEmpty()) {
                toFound.append("Jj" + sub);
            }
            if (idNormalyze.contentEquals(toFound.toString())) {
                component = cmp;
                break;
            }
        }
		// null when no leaf key matches.
		return component;
    }

    /**
     * Search and return the model component using the given parameters.
     *
     * @param id group identifier of the component
     * @param value group or sub-group of the component
     * @return component
     */
    public ModelComponent getComponent(String id, String value) {
        ModelComponent component = null;
        String cClass = null;
        String group = null;
        String sub = null;
        String variant = null;
        String bundle = null;
        // Unlike the one-argument lookup, the leaf key here also appends "Jj" + variant when the
        // leaf has one. For example, id "AJjB" with value "V" joins to "AJjBJjV" before
        // unnormalizePdscString is applied.
        String paramName = id + "Jj" + value;
        paramName = ThirdPartySw.unnormalizePdscString(paramName);

        for (ModelComponent cmp : getLeafComponents()) {
            bundle = cmp.getBundle();
            cClass = cmp.getPdscClass();
            group = cmp.getGroup();
            sub = cmp.getSubGroup();
            variant = cmp.getVariant();
            StringBuilder toFound = new StringBuilder();
            if (!bundle.isEmpty()) {
                toFound.append(bundle + "Cc");
            }
            toFound.append(cClass + "Jj" + group);
            if (!sub.isEmpty()) {
                toFound.append("Jj" + sub);
            }
            if (!variant.isEmpty()) {
                toFound.append("Jj" + variant);
            }
            if (paramName.contentEquals(toFound.toString())) {
                component = cmp;
                break;
            }
        }
        // null when nothing matches.
        return component;
    }

    /**
     *
     * @return a list of the selected leaves for the given component
     */
    public List<ModelComponent> getSelectedComponents(ModelComponent component) {
        return getTree().getSelectedLeaves(component);
    }

    /**
     *
     * @return a list of all the selected top-level components
     */
    public List<ModelComponent> getSelectedTopComponents() {
    	// Checks only the top-level components list, not the tree leaves.
    	List<ModelComponent> selectedComps = new ArrayList<>();
        for (ModelComponent cmp : components) {
        	if (cmp.isSelected()) {
        		selectedComps.add(cmp);
        	}
        }
        return selectedComps;
    }

    /**
     *
     * @return a list of all the components in the pack
     */
    public List<ModelComponent> getComponents() {
        return components;
    }

    /**
     *
     * @return a list of all the selected components
     */
    public List<ModelComponent> getSelectedComponents() {
        List<ModelComponent> selectedComponents = new ArrayList<ModelComponent>();
        for (ModelComponent cmp : this.getTree().getLeaves()) {
            if (cmp.isSelected()) {
                selectedComponents.add(cmp);
            }
        }
        return selectedComponents;
    }
    
    public Map<Long, ModelComponent> getLeaves() {
        // A new map is built on each call, keyed by component id; when two leaves share an id, the
        // first one met is kept.
        Map<Long, ModelComponent> currentLeaves = new HashMap<Long, ModelComponent>();
        for (ModelComponent cmp : this.getTree().getLeaves()) {
            if (!currentLeaves.containsKey(cmp.getId())) {
                currentLeaves.put(cmp.getId(), cmp);
            }
        }
        return currentLeaves;
    }

    /**
     *
     * @return a String with a multiline list of all the selected components
     */
    public String getReport() {
        // Each selected leaf adds Class and Group lines, plus SubGroup, Variant and Version lines
        // only for non-empty values; with no selection the result is an empty string.
        StringBuilder report = new StringBuilder();
        List<ModelComponent> cmps = this.getSelectedComponents();
        for (ModelComponent cmp : cmps) {
            report.append("Class : " + cmp.getPdscClass() + "\nGroup : " + cmp.getGroup() + "\n");
            if (!cmp.getSubGroup().isEmpty()) {
                report.append("SubGroup : " + cmp.getSubGroup() + "\n");
            }
            if (!cmp.getVariant().isEmpty()) {
                report.append("Variant : " + cmp.getVariant() + "\n");
            }
            if (!cmp.getVersion().isEmpty()) {
                report.append("Version : " + cmp.getVersion() + "\n");
            }
        }
        return report.toString();
    }

    @Override
    public String toString() {
        return getFullName();
    }

    protected void addComponent(FilterComponent offer) {
        // Incompatible offers are dropped before indexing; the others are indexed even if the tree
        // refuses them, but only accepted ones join components.
        ModelComponent offerComponent = createComponent(offer);
        if (model.checkMcuCompatible(offerComponent) != DependencyStatus.MCU_INCOMPATIBLE) {
            registerComponent(offerComponent);
            if (getTree().add(offerComponent)) {
                components.add(offerComponent);
            }
        }
    }

    protected void registerComponent(ModelComponent component) {
        Long compId = component.getId();
        // Id 0 is not indexed, so such a component is reachable only through the tree or the
        // components list.
        if (compId != 0) {
            componentById.put(compId, component);
        }
    }
   
    public List<ModelComponent> getLeafComponents() {
        // The tree's leaves are copied into a new list, so callers can change that list without
        // affecting the tree.
        return new ArrayList<ModelComponent>(getTree().getLeaves());
    }
    
    private ModelComponent createComponent(FilterComponent offer) {
        // Any pack that is not integrated is cast to ModelThirdPartyPack; any other subclass would
        // fail here with ClassCastException.
        if (this instanceof ModelIntegratedPack) {
            return new ModelIntegratedComponent(offer, (ModelIntegratedPack) this);
        }
        return new ModelThirdPartyComponent(offer, (ModelThirdPartyPack) this);
    }
}
