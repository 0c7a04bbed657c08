/*
 * Wraps one parsed FilterComponent together with the ModelPack that owns it, as a selectable
 * component. Component attributes (class, group, bundle, variant, version, id) are read from the
 * XML node, and pack attributes are delegated to the pack. Subclasses supply selection, labels,
 * migration and peripherals. The mode name and the version descriptor are computed on first use
 * and then cached. Enablement is decided from the denier set. The dependency status, set through
 * subclasses, drives both the diagnostic text and the severity. Ordering compares pack name,
 * bundle, pack version, class, group, subgroup and version in turn.
 */
package com.st.microxplorer.plugins.thirdparty.model;

import com.st.ipmodeconfigmanager.xml.FilterComponent;
import com.st.microxplorer.mcu.SwPackDiagnosticSeverity;
import com.st.microxplorer.mcu.ThirdPartySw;
import com.st.microxplorer.plugins.thirdparty.util.MigrationVersion;
import com.st.microxplorer.plugins.thirdparty.util.SharedServices;
import com.st.microxplorer.util.VersionDescriptor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Model for a component.
 * This is originally initialized by a FilterComponent.
 *
 *
 */
public abstract class ModelComponent implements Comparable<ModelComponent> {

    /**
     * compareTo walks values() in declaration order, so reordering these constants changes how
     * components sort.
     */
    private static enum ComparisonItem{
        PACK_NAME,
        BUNDLE_NAME,
        PACK_VERSION,
        CLASS,
        GROUP,
        SUBGROUP,
        VERSION
    }

    /**
     * Source of every component-level attribute. The getters read it on each call, apart from the
     * two cached values below.
     */
    private final FilterComponent xmlNode;
    private final ModelPack pack;
    /**
     * Null until getModeName first runs; after that, later changes to the XML node are not
     * reflected.
     */
    private String modeName;
    /**
     * Built lazily from getVersion() so that versions compare as descriptors rather than as plain
     * strings.
     */
    private VersionDescriptor versionDescriptor;

    /**
     * These deniers are reverse deniers : a component can only be selected if
     * none of its deniers are selected
     */
    private final Set<ModelComponent> deniers=new HashSet<>();

    //Store the internal matching components contained in the same pack as this component
    private List<ModelThirdPartyComponent> internalMatching=new ArrayList<>();

    /**
     * the uuid we give to this component for the ui<br>
     * Initialized to 0 to mean that it has not been initialized yet.
     */
    private Long uiId = Long.valueOf(0);

    /**
     * ModelIntegratedComponent declares its own private selected field and overrides isSelected,
     * so that subclass never reads this field.
     */
    protected boolean selected=false;
    /**
     * Starting at UNKNOWN means getDiagnostic reports unresolved conditions and getSeverity
     * reports MEDIUM until a subclass sets another status.
     */
    protected DependencyStatus dependencyStatus=DependencyStatus.UNKNOWN;

    /**
     * base component description.
     *
     * @param filterComponent
     *            to model
     * @param modelPack the one that contains this component
     */
    protected ModelComponent(final FilterComponent filterComponent, ModelPack modelPack) {
        this.xmlNode = filterComponent;
        this.pack=modelPack;
    }

    public ModelPack getPack() {
        return pack;
    }

    public String getPackName() {
        return pack.getName();
    }

    public String getPackVersion() {
        return pack.getVersion();
    }

    public VersionDescriptor getPackVersionDescriptor() {
        return pack.getPackVersionDescriptor();
    }

    public String getPackVendor() {
        return pack.getVendor();
    }

    public String getPackFullName() {
        return pack.getFullName();
    }

    /**
     * Get the name of the mode built from the class and the bundle (or the group
     * if there is no bundle). This name is automatically normalized for given Sw Pack
     *
     * @return System Mode base name
     */
    public String getModeName() {
        // Built once, from the class, the literal "Jj", then the bundle or the group. For example,
        // class "Device", empty bundle and group "Startup" give "DeviceJjStartup" before it is
        // passed to ThirdPartySw.normalizePdscString.
        if (modeName == null) {
            final String pdscClass = xmlNode.getCclass();
            StringBuilder newModeName = new StringBuilder(pdscClass);
            newModeName.append("Jj");
            final String bundle = xmlNode.getCbundle();

            /*
             * if bundle is empty the group is used: components with the same
             * group name will have the same mode, no check on sub
             */
            if (bundle != null && !bundle.isEmpty()) {

                newModeName.append(bundle);
            } else {

                // A null or empty bundle falls back to the group, so components sharing a group
                // share a mode name whatever their subgroup.
                newModeName.append(xmlNode.getCgroup());
            }

            this.modeName = ThirdPartySw.normalizePdscString(newModeName
                    .toString());
        }
        return this.modeName;
    }

    public String getPackDescription() {
        return pack.getPackDescription();
    }

    public boolean packIsSelected() {
        return pack.isSelected();
    }

    public boolean packIsCompatible() {
        return pack.isCompatible();
    }

    public String getPackCompatibilityHtmlDescription() {
        return pack.getCompatibilityHtmlDescription();
    }

    public abstract boolean packIsInPreferences();

    public boolean packIsDeprecated() {
        return pack.isDeprecated();
    }

    public boolean packIsDownloaded() {
        return pack.isDownloaded();
    }

    public String getPackDeprecationDate() {
        return pack.getDeprecationDate();
    }

    public boolean packHasReplacement() {
        return pack.hasReplacement();
    }

    public String getPackReplacement() {
        return pack.getReplacement();
    }

    public boolean isBundle() {
        String bundle = getBundle();
        // Both null and an empty bundle count as not being a bundle.
        return (bundle != null && !bundle.isEmpty());
    }

    public String getBundle() {
        return xmlNode.getCbundle();
    }

    public String getVendor() {
        return xmlNode.getCvendor();
    }

    public String getPdscClass() {
        return xmlNode.getCclass();
    }

    public String getVersion() {
        return xmlNode.getCversion();
    }

    public VersionDescriptor getVersionDescriptor() {
        if (versionDescriptor == null) {
            versionDescriptor = new VersionDescriptor(getVersion());
        }
        return versionDescriptor;
    }

    public String getGroup() {
        return xmlNode.getCgroup();
    }

    public String getSubGroup() {
        return xmlNode.getCsub();
    }

    public String getVariant() {
        return xmlNode.getCvariantType();
    }

    public boolean isDefaultVariant() {
        return xmlNode.isDefaultVariant();
    }

    public String getDescription() {
        return xmlNode.getDescription();
    }

    public String getCondition() {
        return xmlNode.getCondition();
    }

    public String getApi() {
        return xmlNode.getApi();
    }

    public String getApiVersion() {
        return xmlNode.getCapiversion();
    }

    public String getLicense() {
        return pack.getLicense();
    }

    public String getDoc() {
        return xmlNode.getDoc();
    }

    public String getRepository() {
        return pack.getRepository();
    }

    public DependencyStatus getDependencyStatus() {
        return dependencyStatus;
    }

    public abstract void setDependencyStatus(DependencyStatus dependencyStatus);

    public abstract boolean hasLabel();

    public abstract String getLabelVersion();

    /**
     * Recomputed on every call from each denier's current selection. With deniers {A, B} and only
     * B selected, the result is false. With no deniers the result is true.
     */
    public boolean isEnabled() {
        boolean state=true;
        if (!deniers.isEmpty()) {
            for (ModelComponent denier : deniers) {
                if (denier.isSelected()) {
                    state=false;
                    break;
                }
            }
        }
        return state;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * A non-zero XML id is returned as is. A zero XML id makes the first call generate uiId from
     * FilterComponent.uniqueCurrentTimeMS, and later calls reuse that value.
     */
    public Long getId() {
        long xid = xmlNode.getId();
        if (xid == 0L){
            if (uiId== 0L){
                uiId = FilterComponent.uniqueCurrentTimeMS();
            }
            return uiId;
        }
        return xid;
    }

    /**
     * Stays 0 until getId has been called on a component whose XML id is 0.
     */
    public Long getUiId() {
        return uiId;
    }

    public List<String> getComponentsDoc() {
        return xmlNode.getComponentsDoc();
    }

    public int getMaxInstances() {
        return xmlNode.getMaxInstances();
    }

    public abstract boolean packCanBeMigrated();

    public abstract List<MigrationVersion> getPackMigrationList();

    /**
     * Deniers are kept in a set, so adding the same object again leaves a single entry.
     */
    public void addDenier(ModelComponent denier) {
        deniers.add(denier);
    }

    /**
     * The live set is returned rather than a copy, so changes made by callers alter isEnabled.
     */
    public Set<ModelComponent> getDeniers() {
        return deniers;
    }

    public abstract void select(final boolean status);

    public String getDependencies() {
        return xmlNode.getCmpDependencies();
    }

    public abstract void setPeripheral(List<String> peripherals);

    /**
     * Gets the dependency diagnostics for this component
     *
     * @return A String explaining the dependency status of the component
     */
    public String getDiagnostic() {
        String diagnostic;

        // KO and UNKNOWN share one message. Any status without a case yields an empty string.
        switch (dependencyStatus) {
        case MCU_INCOMPATIBLE:
            diagnostic = "This component is not compatible with the selected MCU, please choose another MCU.";
            break;
        case PERIPHERAL_INCOMPATIBLE:
            diagnostic = "This component requires a Peripheral that is not present on the MCU. Please choose another MCU.";
            break;
        case KO:
        case UNKNOWN:
            diagnostic = "This component cannot operate correctly as it contains one or more unresolved condition.";
            break;
        case OK:
            diagnostic = "This component should operate correctly.";
            break;
        case OK_WITH_INTERNAL:
            diagnostic = "This component requires one or more component from the same SW pack to operate correctly";
            break;
        case OK_WITH_EXTERNAL:
            diagnostic = "This component requires one or more component from the other SW pack to operate correctly";
            break;
        case OK_WITH_INTERNAL_OR_EXTERNAL:
            diagnostic = "This component requires one or more component from the same or other SW pack to operate correctly";
            break;
        default:
            diagnostic = "";
            break;
        }

        return diagnostic;
    }

    /**
     * Gets the severity of the problem concerning this component
     *
     * @return The severity of the problem or NONE
     */
    public SwPackDiagnosticSeverity getSeverity() {
        SwPackDiagnosticSeverity severity;
        // An MCU incompatibility is MAJOR, while a missing peripheral, KO or UNKNOWN is MEDIUM.
        // Statuses that are only satisfied through other components are MINOR, and OK or any
        // unlisted status is NONE.
        switch (dependencyStatus) {
        case MCU_INCOMPATIBLE:
            severity = SwPackDiagnosticSeverity.MAJOR;
            break;
        case PERIPHERAL_INCOMPATIBLE:
        case KO:
        case UNKNOWN:
            severity = SwPackDiagnosticSeverity.MEDIUM;
            break;
        case OK_WITH_INTERNAL:
        case OK_WITH_EXTERNAL:
        case OK_WITH_INTERNAL_OR_EXTERNAL:
            severity = SwPackDiagnosticSeverity.MINOR;
            break;
        default:
            severity = SwPackDiagnosticSeverity.NONE;
            break;
        }
        return severity;
    }

    public abstract List<String> getPeripheral();

    /**
     * Returns list of RTE components that compose this component (or empty list if no RTE component
     * is part of this component).
     * @return list of RTE components.
     */
    public List<String> getRteComponents() {
        //Return an object copy, so that our data doesn't get modified.
        return new ArrayList<>(xmlNode.getRteComponents());
    }

    /**
     * The pack works out the list, given this component as the argument.
     */
    public List<ModelComponent> getSelectedComponents(){
        return pack.getSelectedComponents(this);
    }

    /**
     * The list itself is returned and this class never fills it, so entries come only from callers
     * that change the returned list.
     */
    public List<ModelThirdPartyComponent> getInternalMatchingcomponents(){
        return internalMatching;
    }

    @Override
    public boolean equals(Object o) {

        // Any object that is not a ModelThirdPartyComponent compares unequal. Otherwise equality
        // means all seven comparison items match.
        if (o instanceof ModelThirdPartyComponent) {
            return compareTo((ModelThirdPartyComponent) o) == 0;
        }

        return false;
    }

    @Override
    public int compareTo(final ModelComponent pCmp) {
        int result;
        // The first non-zero item decides. With equal pack names and bundles "A" and "B",
        // BUNDLE_NAME returns a negative value and the later items are never compared.
        for (ComparisonItem comparisonItem : ComparisonItem.values()){
            result = getComparisonItemResult (pCmp, comparisonItem);
            if (result != 0){
                return result ;
            }
        }
        return 0;
    }

    @Override
    public String toString() {

        // Bundle and subgroup are always joined with a slash, so a null value prints as "null".
        // The variant is added only when it is non-empty. Example: "V : P/B : 1.0.0 : Device :
        // Startup/Sub".
        List<String> tokens = new ArrayList<>();
        tokens.add(getPackVendor());
        tokens.add(this.getPackName() + "/" + this.getBundle());
        tokens.add(this.getPackVersion());
        tokens.add(this.getPdscClass());
        tokens.add(this.getGroup() + "/" + this.getSubGroup());
        String variant = this.getVariant();

        if (variant != null && !variant.isEmpty()) {
            tokens.add(variant);
        }

        return StringUtils.join(tokens, " : ");
    }

    public String toStringLite() {

        List<String> tokens = new ArrayList<>();
        tokens.add(getPackVendor());
        tokens.add(this.getPackName() + "/" + this.getBundle());
        tokens.add(this.getPackVersion());
        tokens.add(this.getPdscClass());
        tokens.add(this.getGroup() + "/" + this.getSubGroup());
        String variant = this.getVariant();

        if (variant != null && !variant.isEmpty()) {
            tokens.add(variant);
        }
        if (SharedServices.isAdvancedModeEnabled()){
            // getId may assign a uiId here as a side effect when the XML id is 0.
            tokens.add(this.getId().toString());
        }

        List<String> bracketedTokens = new ArrayList<>();
        for (String t : tokens){
            bracketedTokens.add("["+ t + "]");
        }

        return StringUtils.join(bracketedTokens," ");
    }

    private int getComparisonItemResult(ModelComponent pCmp, ComparisonItem comparisonItem){
        switch (comparisonItem){
            case PACK_NAME:
                return getPack().getName().compareTo(pCmp.getPack().getName());
            case BUNDLE_NAME:
                // StringUtils.compare is null-safe and places a null bundle before any non-null
                // bundle.
                return StringUtils.compare(getBundle(), pCmp.getBundle());
            case PACK_VERSION:
                // Pack versions are compared as descriptors, not as raw strings.
                return getPackVersionDescriptor().compareTo(pCmp.getPackVersionDescriptor());
            case CLASS:
                return getPdscClass().compareTo(pCmp.getPdscClass());
            case GROUP:
                return getGroup().compareTo(pCmp.getGroup());
            case SUBGROUP:
                String currentSubGroup = getSubGroup();
                String otherSubGroup = pCmp.getSubGroup();
                // A null subgroup sorts before a non-null one, and two null subgroups are equal.
                // For example, null against "Core" gives -1.
                if (currentSubGroup != null){
                    if (otherSubGroup != null){
                        return currentSubGroup.compareTo(otherSubGroup);
                    }else{
                        return 1;
                    }
                }else{
                    if (otherSubGroup != null){
                        return -1;
                    }else{
                        return 0;
                    }
                }
            case VERSION:
                return getVersionDescriptor().compareTo(pCmp.getVersionDescriptor());
            default:
                // Every ComparisonItem constant has its own case, so this branch is not reached.
                return 0;
        }
    }
}
