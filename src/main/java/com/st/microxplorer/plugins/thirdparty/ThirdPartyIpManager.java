/*
 * Keeps third-party software packs chosen in a model in step with the MCU's ThirdPartySw IPs, in
 * both directions. updatePacks runs setIpMode on each pack: it adds the IP to the MCU if it is
 * absent, rebuilds the IP's description, modes, RTE components and component parameters from the
 * pack's selected components, and removes the IP again when no component is selected.
 * updateModelDuringProjectLoad goes the other way. For each IP already on the MCU, updateModel
 * marks its pack selected, selects the model components that the IP's parameter values name, then
 * calls setIpMode with loadingProject set so the loaded values are not cleaned. ipsInUse is the
 * shared list of live IPs: setIpMode adds to it and removes from it.
 */
package com.st.microxplorer.plugins.thirdparty;

import com.st.components.pdscmanager.xml.apis.Api;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcu.Mode;
import com.st.microxplorer.mcu.RefParameter;
import com.st.microxplorer.mcu.SwPackComponentDescription;
import com.st.microxplorer.mcu.SwPackDescription;
import com.st.microxplorer.mcu.SwPackModeDescription;
import com.st.microxplorer.mcu.ThirdPartySw;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugin.PluginView;
import com.st.microxplorer.plugins.thirdparty.model.AbstractModel;
import com.st.microxplorer.plugins.thirdparty.model.ModelComponent;
import com.st.microxplorer.plugins.thirdparty.model.ModelPack;
import com.st.microxplorer.plugins.thirdparty.model.ThirdPartyModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ThirdPartyIpManager implements ThirdPartyIpManagerInterface {

    private static final Logger LOGGER = Logger.getLogger(ThirdPartyIpManager.class);

    /**
     * Raised by setIpMode for a pack that cannot be mapped to an IP; updatePacks and updateModel
     * catch it, log it and go on.
     */
    private class ThirdPartyIpManagerException extends Exception {

        public ThirdPartyIpManagerException(final String message) {
            super(message);
        }
    }

    private final Mcu mcu;

    private final PluginView updater;

    private final AbstractModel model;

    /**
     * Each IP appears at most once, because setIpMode checks before adding; getIpInUse hands out
     * this list itself, not a copy.
     */
    private final List<ThirdPartySw> ipsInUse = new ArrayList<>();

    /**
     * True only while updateModelDuringProjectLoad runs; setIpMode reads it to skip ip.clean(), so
     * values rebuilt from the project are kept.
     */
    private boolean loadingProject = false;

    public ThirdPartyIpManager(final Mcu mcu, final PluginView updater, final AbstractModel model) {
        this.mcu = mcu;
        this.updater = updater;
        this.model = model;
    }

    @Override
    public void updatePacks(final List<ModelPack> packList, final List<String> addedOrModifiedPacks, final List<String> removedPacks) {
        LOGGER.debug("updateThirdPartyIp: " + packList.size());
        // Empty the Rte and Code sections before updating the packs
        ThirdPartySw.clearRteCodeInput();
        // Packs are handled one by one; a pack that throws is logged and the loop moves on, and
        // each pack handled to the end records its name in one of the two lists.
        for (final ModelPack pack : packList) {
            try {
                LOGGER.debug(pack.getFullName());
                setIpMode(pack, addedOrModifiedPacks, removedPacks);
            } catch (final ThirdPartyIpManagerException e) {
                LOGGER.error(e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
    }

    @Override
    public List<ThirdPartySw> getIpInUse() {
        return ipsInUse;
    }

    /**
     * Rebuilds saved IPs on the MCU: for each input IP it creates a new IP under the same user
     * name, copies its data, shows its modes and restores its component parameters. New IPs are
     * returned in input order. A new IP is put in the list before its data is copied, so an IP
     * whose copy throws is still returned, partly filled.
     */
    @Override
    public List<ThirdPartySw> restore(final List<ThirdPartySw> ips) {
        boolean result = false;
        final List<ThirdPartySw> newIps = new ArrayList<>();
        for (final ThirdPartySw ip : ips) {
            try {
                final String userName = ip.getUserName();
                // The IP returned by addThirdParty is cast to ThirdPartySw so the setters below
                // can be used.
                final ThirdPartySw newIp = (ThirdPartySw) this.mcu.addThirdParty(userName);
                newIps.add(newIp);
                // Info
                newIp.setDbPath(ip.getDbPath());
                // Clean old information since the ip was added
                newIp.clean();
                newIp.setDescription(ip.getDescription());
                newIp.setLicense(ip.getLicense());
                newIp.setCmpDescription(ip.getSwPackDescription());
                newIp.setRteComponents(userName, ip.getRteComponents(userName));
                newIp.setPopulated(ip.isPopulated());
                newIp.setDiagnostic(ip.getDiagnostic());
                newIp.setPeripherals(ip.getPeripherals());
                // semaphore
                final List<String> semaphores = ip.getSemaphores();
                for (final String semaphore : semaphores) {
                    newIp.setSemaphore(semaphore);
                }
                // Conditions
                final List<String> conditions = ip.getConditions();
                for (final String condition : conditions) {
                    newIp.addConditions(condition);
                }
                // Modes
                final SwPackDescription cmpDescription = ip.getSwPackDescription();
                // Only modes the new IP knows are handled; an unknown mode is skipped together
                // with all its components. A father mode and its sub-mode of the same name are
                // shown only when that sub-mode exists.
                for (final SwPackModeDescription modeDescription : cmpDescription.getModeDescriptions()) {
                    final String modeName = modeDescription.getModeName();
                    final Mode mode = newIp.getMode(modeName);
                    if (mode != null) {
                        if (mode.isFatherMode()) {
                            final Mode subMode = mode.getSubMode(modeName);
                            if (subMode != null) {
                                subMode.setModeVisible(true);
                                mode.setModeVisible(true);
                            }
                        } else {
                            mode.setModeVisible(true);
                        }
                    } else {
                        continue;
                    }
                    for (final SwPackComponentDescription component : modeDescription.getComponentDescriptions()) {
                        final String refParamName = component.getRefParamName();
                        // A component with an empty ref parameter name sets no parameter.
                        if (!refParamName.isEmpty()) {
                            final String variant = component.getVariant();
                            final String value;
                            // A component with no variant is stored as "true"; otherwise the
                            // normalized variant is the value, as setIpMode stores it and
                            // getListOfSelectedComponents reads it back.
                            if (variant.isEmpty()) {
                                value = "true";
                            } else {
                                value = ThirdPartySw.normalizePdscString(variant);
                            }
                            // A failed set is logged and the next component is still handled, so
                            // one bad name does not stop the restore.
                            result = newIp.setParameterValueNoFire(refParamName, value);
                            if (!result) {
                                LOGGER.error("invalid parameter name : " + refParamName);
                            }
                        }
                    }

                }
            } catch (final Exception e) {
                LOGGER.error(e.getMessage());
            }
        }
        return newIps;
    }

    /**
     * Returns the number of IPs found on the MCU, counting those that fail to update, which are
     * marked incompatible. Instance names of the IPs that updated are sent together in one
     * EventMcuAddThirdParty event, and only if there is at least one.
     */
    @Override
    public int updateModelDuringProjectLoad() {
        boolean result = true;
        int nbOfSwPack = 0;
        final List<ThirdPartySw> ipList = this.mcu.getThirdParties();
        final ArrayList<String> newTrdPartyList = new ArrayList<>();
        String ipDbPath = "";
        // Don't clean the ip when it is added because we reconstruct all the
        // ThirdPartySw from the ioc;
        this.loadingProject = true;
        for (final ThirdPartySw thirdPartyIp : ipList) {
            // The path the updater returns for the pack name is used as the IP's root folder.
            ipDbPath = (String) this.updater.getSpecificTask(24, thirdPartyIp.getName());
            // Ensures a trailing slash so "CubeMX/" is joined as a subfolder: "/packs/P" becomes
            // "/packs/P/" with the db path "/packs/P/CubeMX/".
            if (!ipDbPath.endsWith("/")) {
                ipDbPath += "/";
            }
            thirdPartyIp.setDbPath(ipDbPath + "CubeMX/");
            thirdPartyIp.setRootFolder(ipDbPath);
            nbOfSwPack++;
            // updateModel calls setIpMode, which sets these same two paths again from the same
            // updater call.
            result = updateModel(thirdPartyIp);
            if (!result) {
                thirdPartyIp.setIncompatible();
            } else {
                newTrdPartyList.add(thirdPartyIp.getInstanceName());
            }
        }
        if (!newTrdPartyList.isEmpty()) {
            MxSystem.getMxSystem().firePropertyChange("EventMcuAddThirdParty", "don't care", newTrdPartyList);
        }
        // Cleared after the loop so that later updatePacks calls clean IPs again.
        this.loadingProject = false;
        return nbOfSwPack;
    }

    /**
     * Returns false when the model has no pack for the IP's name or when setIpMode throws;
     * otherwise true.
     */
    @Override
    public boolean updateModel(final ThirdPartySw ip) {
        boolean result = true;
        try {
            final ModelPack pack = model.getPacks(ip.getName());
            pack.setSelected(true);
            final List<RefParameter> listOfRefParam = ip.getAllRefParameters();
            // Components are selected in the model only when the IP has ref parameters; setIpMode
            // then reads the pack's selected components, so this step must come first.
            if (listOfRefParam != null && !listOfRefParam.isEmpty()) {
                this.model.selectCmp(getListOfSelectedComponents(pack, ip, listOfRefParam));
            }
            // Set the modes after having selected the components
            final List<String> unusedList = new ArrayList<String>(1);
            // The same local list receives both added and removed names, and it is discarded
            // afterwards.
            setIpMode(pack, unusedList, unusedList);
        } catch (ThirdPartyModel.PackNotFoundException | ThirdPartyIpManagerException e) {
            LOGGER.error(e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Maps the IP's parameter values back to pack components. A value of "true" selects the
     * component named after the parameter with no variant. "false", "disable" and "DISABLE" select
     * nothing. Any other value selects the component of that name whose variant is that value, for
     * example parameter "XJjY" with value "v2" gives pack.getComponent("XJjY", "v2"). Parameters
     * whose name contains "CONDITION", and those with no value, are skipped. Each component is
     * kept once, in the order first found.
     */
    private static List<ModelComponent> getListOfSelectedComponents(final ModelPack pack, final ThirdPartySw ip, final List<RefParameter> list) {
        final List<ModelComponent> selectedComponents = new ArrayList<ModelComponent>();
        // Select the components from the list
        for (final RefParameter refParam : list) {
            final String paramName = refParam.getName();
            if (!paramName.contains("CONDITION")) {
                final String value = ip.getParameterValue(paramName, null);
                if (value != null) {
                    ModelComponent component = null;
                    switch (value) {
                    case "true":
                        // No variant
                        component = pack.getComponent(paramName);
                        break;
                    case "false":
                    case "disable":
                    case "DISABLE":
                        break;
                    default:
                        // Variant
                        component = pack.getComponent(paramName, value);
                        break;
                    }
                    if (component != null && !selectedComponents.contains(component)) {
                        selectedComponents.add(component);
                    }
                }
            }
        }
        return selectedComponents;
    }

    private void setIpMode(final ModelPack pack, final List<String> addedOrModifiedPacks, final List<String> removedPacks)
            throws ThirdPartyIpManagerException {

        // The pack's full name is the IP id used to add, find and remove the IP on the MCU.
        final String fileName = pack.getFullName();
        boolean set = true;
        // Filled only when the IP is added here; the list is then given to the IP below.
        List<String> supportedCores = new ArrayList<>();
        // Add the third party if it is not present yet
        if (!isAlreadyPresent(fileName)) {
            if (!set) {
                throw new ThirdPartyIpManagerException("Try to reset a mode for a non valid ip with id : " + fileName);
            } else if (set) {
                supportedCores = pack.getSupportedCores();
                this.mcu.addThirdParty(fileName);
            }
        }
        // Validate the component id
        final String[] ids = StringUtils.split(fileName, ".");
        if (ids.length < 3) {
            throw new ThirdPartyIpManagerException("Invalid Component id : " + fileName);
        }
        // get the IP
        final ThirdPartySw ip = (ThirdPartySw) this.mcu.getIP(fileName);
        if (ip == null) {
            throw new ThirdPartyIpManagerException("ThirdParty IP not found : " + fileName);
        }
        // reset ip context, to edit again the per Ip options
        ip.clear();
        // set all the cores in use
        ip.setSupportedCores(supportedCores);
        ip.updateContext();
        // add the IP in the list of third IP in use (used to set the option
        // context)
        if (!this.ipsInUse.contains(ip)) {
            this.ipsInUse.add(ip);
        }
        // Third party Ip path to db
        String ipDbPath = (String) this.updater.getSpecificTask(24, fileName);
        if (!ipDbPath.endsWith("/")) {
            ipDbPath += "/";
        }
        // The root folder keeps the trailing slash, and the db path is its "CubeMX/" subfolder.
        ip.setRootFolder(ipDbPath);
        ipDbPath += "CubeMX/";
        ip.setDbPath(ipDbPath);
        // Components selected
        final List<ModelComponent> selectedComponentList = pack.getSelectedComponents();
        // Clean the ip, except during project load
        if (!this.loadingProject && !selectedComponentList.isEmpty()) {
            ip.clean();
        }
        ip.setDescription(pack.getPackDescription());
        ip.setLicense(pack.getLicense());
        ip.setPopulated(pack.isDownloaded());
        // Peripherals and RTE components are rebuilt from scratch from the selected components
        // below.
        ip.clearPeripherals();
        ip.clearRteComponents();
        // Middleware name cumulative
        final List<String> allBundles = new ArrayList<>();
        // Mw name list
        for (final ModelComponent component : selectedComponentList) {
            final String bundle = component.getBundle();
            if (!bundle.isEmpty() && isMwClass(component) && !allBundles.contains(bundle)) {
                allBundles.add(bundle);
            }
        }
        ip.addMwName(allBundles);
        // This map stores the updated mode descriptions of the pack description
        final Map<String, SwPackModeDescription> updatedModes = new HashMap<>();
        // variant map
        final Map<String, String> variantMap = new HashMap<>();
        final List<String> variantList = new ArrayList<>();
        // pack name;
        final String packName = pack.getName();
        // Api list
        final List<Api> apis = pack.getApis();
        // Pack description
        SwPackDescription cmpDescription = ip.getSwPackDescription();
        if (cmpDescription == null) {
            // With no description yet a new one is made for the pack's repository; otherwise its
            // modes are removed and re-added per selected component below.
            cmpDescription = new ThirdPartySwPackDescription(pack.getRepository());
        } else {
            // Instead of cleaning every mode description
            cmpDescription.removeAllModes();
        }
        // Pack mode description
        SwPackModeDescription modeDescription = null;
        // Enum components
        for (final ModelComponent component : selectedComponentList) {
            set = component.isSelected();
            // Vendor class key: with bundle "B" and class "C" it is "B" + "Cc" + normalized "C";
            // with no bundle, pack "P", class "C" and group "G" it is "P" + "Cc" + normalized "C"
            // + "Jj" + normalized "G". The bundle and pack name are not normalized here.
            final StringBuilder key = new StringBuilder();
            String cBundle = component.getBundle();
            if (cBundle.isEmpty()) {
                key.append(packName);
            } else {
                key.append(cBundle);
            }
            final String cClass = component.getPdscClass();
            final String normalizedClass = ThirdPartySw.normalizePdscString(cClass);
            key.append("Cc");
            key.append(normalizedClass);
            if (cBundle.isEmpty()) {
                final String cGroup = component.getGroup();
                key.append("Jj");
                final String normalizedCGroup = ThirdPartySw.normalizePdscString(cGroup);
                key.append(normalizedCGroup);
            }
            ip.addVendorClass(key.toString(), component.getVendor());
            // Set api versions
            final String apiVersion = component.getApiVersion();
            // The API is selected only when the component declares an API version and the model
            // knows that API.
            if (!apiVersion.isEmpty()) {
                // Select the api only if it exists
                if (this.model.apiExists(component)) {
                    this.model.selectApi(component);
                }
            }
            final String modeName = component.getModeName();
            final Mode mode = ip.getMode(modeName);
            if (mode == null) {
                // A missing mode stops the rest of this pack; updatePacks or updateModel catches
                // and logs it.
                throw new ThirdPartyIpManagerException("The ThirdPartySw IP doesn't contains the mode : " + modeName);
            }
            // The user name
            final String userModeName = mode.getName();
            // The internal name used for composedComponent
            final String internalModeName = mode.getInternalName();
            // Only selected components show their mode, add RTE components and pick a mode
            // description.
            if (set) {
                if (mode.isFatherMode()) {
                    final Mode subMode = mode.getSubMode(userModeName);
                    if (subMode != null) {
                        subMode.setModeVisible(true);
                        mode.setModeVisible(true);
                    }
                } else {
                    mode.setModeVisible(true);
                }
                ip.addRteComponents(userModeName, component.getRteComponents());
                if (updatedModes.containsKey(userModeName)) {
                    modeDescription = updatedModes.get(userModeName);
                } else {
                    modeDescription = cmpDescription.getModeDescription(userModeName);
                    if (modeDescription == null) {
                        modeDescription = cmpDescription.addModeDescription(userModeName, internalModeName, component);
                    } else {
                        // Clean the description which are already present
                        modeDescription.getComponentDescriptions().clear();
                        modeDescription.getApiDescriptions().clear();
                    }
                    updatedModes.put(userModeName, modeDescription);
                }
            }
            boolean validComponent = false;
            cBundle = component.getBundle();
            final String cGroup = component.getGroup();
            final String cSub = component.getSubGroup();
            final String variant = component.getVariant();
            // Param specific
            String paramName = "";
            if (!cBundle.isEmpty()) {
                cBundle = ThirdPartySw.normalizePdscString(cBundle);
                paramName = cBundle + "Cc" + cClass + "Jj" + cGroup;
            } else {
                paramName = cClass + "Jj" + cGroup;
            }
            // Applicative component
            if (set && ThirdPartySw.isAnApplicationComponent(cBundle, cClass, cGroup)) {
                // The pack has a selected applicative component ?
                if (ip.isChecked(userModeName)) {
                    ip.setHasAnApplicativeComponent();
                }
                final String moduleName = ip.searchModuleName(cBundle, cClass, cGroup, cSub, variant);
                if (moduleName != null && !moduleName.isEmpty()) {
                    ip.setModuleName(moduleName);
                }
            }
            // The sub group is part of the parameter name
            if (!cSub.isEmpty()) {
                paramName += ("Jj" + cSub);
            }
            final List<String> peripherals = component.getPeripheral();
            // Peripherals
            if (component.isSelected() && !peripherals.isEmpty()) {
                ip.setPeripherals(peripherals);
            }
            paramName = ThirdPartySw.normalizePdscString(paramName);
            // select the valid ref param
            final RefParameter refParam = ip.getRefParameter(paramName);
            // A component whose parameter the IP lacks sets no value and never gets a component
            // description.
            if (refParam != null) {
                // The component is a basic no variant component
                if (component.isSelected() && variant.isEmpty()) {
                    final String value = "true";
                    validComponent = true;
                    ip.initOriginalParameterValueMap(paramName, value);
                    if (!ip.setParameterValueNoFire(paramName, value)) {
                        LOGGER.error("Cannot set the parameter :" + paramName + " value : " + value);
                    }
                } else if (!component.isSelected() && variant.isEmpty()) {
                    final String value = "false";
                    ip.initOriginalParameterValueMap(paramName, value);
                    if (!ip.setParameterValueNoFire(paramName, value)) {
                        LOGGER.error("Cannot set the parameter :" + paramName + " value : " + value);
                    }
                }
                // The component is a variant
                // For variant selected components
                if (!variant.isEmpty()) {
                    // Add variant components to the list
                    if (!variantList.contains(paramName)) {
                        variantList.add(paramName);
                    }
                    // select the correct variant
                    if (component.isSelected()) {
                        // Only the first selected variant is kept
                        if (!variantMap.containsKey(paramName)) {
                            // Normalize the value
                            final String localVariant = ThirdPartySw.normalizePdscString(variant);
                            variantMap.put(paramName, localVariant);
                            validComponent = true;
                        }
                    } else {
                        validComponent = false;
                    }
                }
                // Only selected, valid components are added, to the description of the current
                // mode.
                if (modeDescription != null && component.isSelected() && validComponent) {
                    modeDescription.addComponentDescription(component);
                }
            }
            // Repository and the pack's APIs are added once per component whenever a description
            // is current, selected or not.
            if (modeDescription != null) {
                // The pdsc node
                modeDescription.setRepository(pack.getRepository());
                // Api logic
                if (!apis.isEmpty()) {
                    modeDescription.addApiDescriptions(apis);
                }
            }
        }
        // Select the variant
        if (!variantList.isEmpty()) {
            // After all components are handled, each variant parameter gets its first selected
            // variant, or "disable" when none was selected. Variants "A" and "B" with only "B"
            // selected give the normalized "B"; with neither selected the value is "disable",
            // which getListOfSelectedComponents reads as no selection.
            for (final String paramName : variantList) {
                final RefParameter refParam = ip.getRefParameter(paramName);
                if (refParam != null) {
                    // The paramName is in the variant map
                    if (variantMap.containsKey(paramName)) {
                        final String value = variantMap.get(paramName);
                        if (!ip.initOriginalParameterValueMap(paramName, value)) {
                            LOGGER.error("Cannot init the parameter :" + paramName + " value : " + value);
                        }
                        if (!ip.setParameterValueNoFire(paramName, value)) {
                            LOGGER.error("Cannot set the parameter :" + paramName + " value : " + value);
                        }
                    } else {
                        // The param is not in the map, so it is disabled
                        final String value = "disable";
                        if (!ip.initOriginalParameterValueMap(paramName, value)) {
                            LOGGER.error("Cannot init the parameter :" + paramName + " value : " + value);
                        }
                        if (!ip.setParameterValueNoFire(paramName, value)) {
                            LOGGER.error("Cannot set the parameter :" + paramName + " value : " + value);
                        }
                    }
                }
            }
        }
        final String ipName = ip.getName();
        // A pack with no selected component removes the IP from the MCU and from ipsInUse and
        // reports it as removed; otherwise the rebuilt description is stored and the pack is
        // reported as added or modified.
        if (selectedComponentList.isEmpty()) {
            this.mcu.removeThirdParty(ipName);
            this.ipsInUse.remove(ip);
            removedPacks.add(ipName);
        } else {
            ip.setCmpDescription(cmpDescription);
            addedOrModifiedPacks.add(ipName);
        }
    }

    /**
     * Exact, case-sensitive match of the id against the MCU's third-party IP names; an empty list
     * means not present.
     */
    private boolean isAlreadyPresent(final String swPackId) {
        boolean present = false;
        final List<String> listIp = this.mcu.getAllThirdPartyIp();
        if (listIp.isEmpty()) {
            return false;
        } else {
            for (final String ipName : listIp) {
                if (ipName.contentEquals(swPackId)) {
                    present = true;
                    break;
                }
            }
            return present;
        }
    }

    /**
     * Any class except the nine board, CMSIS and compiler classes listed counts as middleware;
     * matching is exact and case-sensitive, so "cmsis" counts as middleware.
     */
    private static boolean isMwClass(final ModelComponent component) {
        boolean result = false;
        final String cClass = component.getPdscClass();
        if (!cClass.contentEquals("Board") && !cClass.contentEquals("Board Support")
                && !cClass.contentEquals("Board Extension") && !cClass.contentEquals("Extension Board")
                && !cClass.contentEquals("Board Component") && !cClass.contentEquals("Board Part")
                && !cClass.contentEquals("CMSIS") && !cClass.contentEquals("CMSIS Driver")
                && !cClass.contentEquals("Compiler")) {
            result = true;
        }
        return result;
    }
}
