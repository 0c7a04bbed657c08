/*
 * Keeps the in-memory model of software packs and their components for the pack-selection view.
 * XML packs given to setSwPacks or addSwPack are wrapped as model packs, their leaf components are
 * indexed by id in componentMap, and their components are registered with the shared
 * DependencySolver. Each component's dependency status comes from a DependencyParser cached in the
 * solver per component id, and requesterMap and solutionMap record which component ids can satisfy
 * which dependency of which requester. Selecting or deselecting a component updates affected
 * requesters through addSolution or removeSolution, collects the states of its deniers and sends
 * both maps to observers along with an MxSystem property event. Edits accumulate in
 * modifiedComponents until commitSelection clears them or cancelSelection replays them inverted,
 * and pack-version migration reaches the model through the Migration listener callbacks.
 */
package com.st.microxplorer.plugins.thirdparty.model;

import com.st.components.pdscmanager.xml.apis.Api;
import com.st.ipmodeconfigmanager.xml.FilterComponent;
import com.st.microxplorer.maingui.STM32CubeMX;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcu.Middleware;
import com.st.microxplorer.mcu.RefParameter;
import com.st.microxplorer.mcu.ThirdPartySw;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugin.PluginView;
import com.st.microxplorer.plugin.PluginViewConstants;
import com.st.microxplorer.plugins.thirdparty.Migration;
import com.st.microxplorer.plugins.thirdparty.engine.DependencyParser;
import com.st.microxplorer.plugins.thirdparty.engine.DependencySolver;
import com.st.microxplorer.plugins.thirdparty.engine.DownloadThirdPartyThread;
import com.st.microxplorer.plugins.thirdparty.gui.MvcConstants;
import com.st.microxplorer.plugins.thirdparty.gui.view.Observer;
import com.st.microxplorer.plugins.thirdparty.model.tree.ComponentTree;
import com.st.microxplorer.plugins.thirdparty.preferences.PackPreferences;
import com.st.microxplorer.plugins.thirdparty.util.EngineException;
import com.st.microxplorer.plugins.thirdparty.util.MigrationVersion;
import com.st.microxplorer.plugins.thirdparty.xml.XmlIntegratedPack;
import com.st.microxplorer.plugins.thirdparty.xml.XmlPack;
import com.st.microxplorer.plugins.thirdparty.xml.XmlThirdPartyPack;
import com.st.microxplorer.util.ApiManager;
import com.st.microxplorer.util.GuiChangeEvents;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Every change the model makes is reported to each Observer in observerList as modelReset,
 * modelUpdated or statusChanged.
 */
public class ThirdPartyModel extends AbstractModel implements PluginViewConstants, Migration.MigrationResultListener, GuiChangeEvents {

    /**
     * Thrown by getPacks when a full name is not a key of allPacks; the message is the requested
     * name, which selectPackComponents logs. Being a non-static inner class, each instance is tied
     * to an enclosing model.
     */
    public class PackNotFoundException extends Exception{
        public PackNotFoundException(String packName) {
            super(packName);
        }

    }

    private static final Logger LOGGER = Logger.getLogger(ThirdPartyModel.class);

    
    /** Map between the third party pack list and their full name */
    private final Map<String, ModelPack> allPacks = new HashMap<>();

    /** Map full name -> XmlPack currently attached to MX */
    private final Map<String, XmlPack> currentSwPacks = new HashMap<>();
    /** map between componentnode and its id **/
    private final Map<Long,ModelComponent> componentMap = new HashMap<>();
    /** map between filtercomponent and its id **/
    private final Map<Long, ModelComponent> dependencyMap = new HashMap<>();
    /** Dependency solver part */
    private final DependencySolver solver;
    /** Dependencies list */
    private final List<ModelComponent> dependencies = new ArrayList<>();
    /** Solutions found */
    private final Map<Long, ModelComponent> solutions = new HashMap<>();
    private final Map<String, ModelComponent> linkedMap = new HashMap<>();
    
    /** Pack that are modified by the selection */
    private final Set<ModelPack> modifiedPacks = new HashSet<>();
    /** If the current step has on ok action */
    private boolean bOnOk = true;
    /** List of components that needed to be modified */
    private final List<ModelComponent> modifiedComponents = new ArrayList<>();
    /** map between requester id and its internal matching (dependency id -> solutions) */
    private final Map<Long, Map<Long, List<String>>> requesterMap = new HashMap<>();
    /** map between solution id and list of dependencies id */
    private final Map<String, Map<Long, List<Long>>> solutionMap = new HashMap<>();

    /** Download thread */
    private final List<DownloadThirdPartyThread> dwlThreadList = new ArrayList<>();
    /**
     * User pack preferences: registerPack reads whether each pack is listed, while deselection,
     * cancellation and updatePackPreference write the flag back by pack full name.
     */
    private final PackPreferences preferences;

    /** pointer on current Bundle */
    private PluginView updater;
    
    /** Migration versions by pack full name */
    private final Map<String,List<MigrationVersion>> migrationInfo = new HashMap<>();
    /** The list of the {@link ModelIntegratedPack} created when the model is build. It is used to don't forget to remove
     * the listener*/
    private final Set<ModelIntegratedPack> integratedPacks = new HashSet<>();
    
    /**
     * Set by userVerdict and reset to false by startMigration; when cancelSelection finds it true
     * it calls revertMigration and clears it again.
     */
    private boolean migrationAccepted = false;
    
    /**
     * API registry taken from ApiManager.getInstance(); reset and clearModel empty it, and
     * registerApis and removeApis keep it in step with the packs added and removed.
     */
    private ApiManager apiManager = null;

    /**
     * Starts the model with an empty solver, looks up the updater plugin once and keeps the API
     * manager for later registrations.
     */
    public ThirdPartyModel(PackPreferences preferences) {
        solver = DependencySolver.getInstance();
        // The solver comes from DependencySolver.getInstance(), so any components or cached
        // parsers left from an earlier model are dropped before this one fills it.
        solver.clear();
        this.preferences  = preferences;
        try {
            // A NullPointerException anywhere in this lookup chain is caught and leaves updater
            // null, which getPackRepository checks before use.
            updater = STM32CubeMX.getIMainFrame().getMainPanel().getPlugin("Updater");
        } catch (NullPointerException e) {
            updater = null;
            LOGGER.debug("No updater available");
        }

        apiManager = ApiManager.getInstance();
    }

    public DependencySolver getSolver() {
        return solver;
    }
    
    /**
     * Returns the live map itself, so changes made by the caller alter the model's id index
     * directly.
     */
    public Map<Long, ModelComponent> getComponentMap() {
        return componentMap;
    }

    /**
     * Empties every index, the solver and the API registry, tells each observer modelReset, then
     * removes the listener of each integrated pack. migrationInfo and bOnOk are not cleared, so
     * migration lists stored earlier are applied again when packs are registered after the reset.
     */
    @Override
    public void reset() {
        LOGGER.debug("Model reset");
        allPacks.clear();
        modifiedPacks.clear();
        modifiedComponents.clear();
        componentMap.clear();
        dependencyMap.clear();
        dependencies.clear();
        requesterMap.clear();
        solutionMap.clear();
        solutions.clear();
        currentSwPacks.clear();
        solver.clear();
        apiManager.clear();
        
        for (Observer obs : observerList) {
            obs.modelReset();
        }
        
        // Each ModelIntegratedPack made by createPack is kept in this set only so its listener can
        // be removed; clearing the set afterwards stops a later reset from removing the same
        // listeners again.
        for (ModelIntegratedPack pack : integratedPacks)
            pack.removeListener();
        
        integratedPacks.clear();
    }
    
    /**
     * Asks the updater plugin found at construction for the named pack's repository with task code
     * 24 and casts the answer to String; without an updater the literal "xxx" is returned.
     */
    public String getPackRepository(String packName) {
        if (updater != null)
            return (String) updater.getSpecificTask(24,packName);
        return "xxx";
    }
      
    /**
     * Recomputes component statuses for the given update id (computeDependencies decides which ids
     * force a full recompute), then calls modelUpdated on each observer.
     */
    @Override
    public void refresh(int updateId) {
        computeDependencies(updateId);
        for (Observer obs : observerList) {
            obs.modelUpdated();
        }
    }
    
    /**
     * Only modifiedPacks is cleared; modifiedComponents stays until commitSelection or
     * cancelSelection.
     */
    @Override
    public void resetModificationList() {
        modifiedPacks.clear();
    }

    /**
     * Splits the name on dots into at most three parts, so the version keeps any further dots:
     * "Vendor.Pack.1.2.0" gives "Vendor", "Pack" and "1.2.0". The full id built from them marks
     * the matching XML pack with the label string "true" and the matching model pack with the flag
     * true, and both get the label version; packs that are not third-party packs are left
     * unchanged.
     */
    @Override
    public void setSwPackLabel(String swPackName, String labelVersion) {
        String []s = StringUtils.split(swPackName,".",3);
        if (s.length > 0) {
            String vendor = s[0];
            String name = s[1];
            String version = s[2];
            String packId = XmlPack.createFullName(vendor, name, version);
            // for currentSwPack
            if (currentSwPacks.containsKey(packId)) {
                XmlPack pack = currentSwPacks.get(packId);
                if (pack instanceof XmlThirdPartyPack) {
                    XmlThirdPartyPack tp = (XmlThirdPartyPack) pack;
                    tp.setLabel("true");
                    tp.setLabelVersion(labelVersion);
                }
            }
            // for allpacks
            if (allPacks.containsKey(packId)) {
                ModelPack pack = allPacks.get(packId);
                if (pack instanceof ModelThirdPartyPack) {
                    ModelThirdPartyPack tp = (ModelThirdPartyPack) pack;
                    tp.setLabel(true);
                    tp.setLabelVersion(labelVersion);
                }
            }
        }
    }
    
    /**
     * Uses the same three-part split as setSwPackLabel, setting the XML label string to "false"
     * and the model flag to false; the stored label version is left as it was.
     */
    @Override
    public void removeSwPackLabel(String swPackName) {
        String []s = StringUtils.split(swPackName,".",3);
        if (s.length > 0) {
            String vendor = s[0];
            String name = s[1];
            String version = s[2];
            String packId = XmlPack.createFullName(vendor, name, version);
            // for currentSwPack
            if (currentSwPacks.containsKey(packId)) {
                XmlPack pack = currentSwPacks.get(packId);
                if (pack instanceof XmlThirdPartyPack) {
                    ((XmlThirdPartyPack) pack).setLabel("false");
                }
            }
            // for allpacks
            if (allPacks.containsKey(packId)) {
                ModelPack pack = allPacks.get(packId);
                if (pack instanceof ModelThirdPartyPack) {
                    ((ModelThirdPartyPack) pack).setLabel(false);
                }
            }
        }
    }


    /**
     * Bulk registration: every given pack goes into currentSwPacks, but only packs whose label is
     * not "deny" reach the solver and the model. All solver registration finishes in the first
     * loop before any model pack is created in the second. Statuses for all components are then
     * computed with id -1 and deny links rebuilt across componentMap; no observer is notified
     * here, unlike addSwPack.
     */
    @Override
    public void setSwPacks(Map<String,XmlPack> swPacks) {
        currentSwPacks.putAll(swPacks);
        
        Collection<XmlPack> packList = swPacks.values();
        //----- Add components for solver 
        for (XmlPack swPack : packList) {
            // if a sw pack is blocked, do not take it
            if (!"deny".contentEquals(swPack.getLabel()))
                solver.addComponents(swPack);
        }

        //----- Registering packs into trees
        for (XmlPack swPack : packList) {
            if (!"deny".contentEquals(swPack.getLabel())) {
                ModelPack newPack = createPack(swPack);
                registerPack(newPack);
                registerApis(newPack);
            }
        }

        computeDependencies(-1);
        buildDenyRelationships();
    }

    /**
     * Adds one pack unless its label is "deny" or its full name is already in currentSwPacks, so
     * adding a known pack again does nothing. A new pack goes through the same steps as in
     * setSwPacks, deny links are rebuilt for all components, and refresh(-1) recomputes statuses
     * and calls modelUpdated on each observer.
     */
    @Override
    public void addSwPack(XmlPack swPack) {
        if (swPack.getLabel().contentEquals("deny"))
            return;
        String packId = swPack.getFullName();
        //----- Add to currents pack, register into trees and register into solver
        if (!currentSwPacks.containsKey(packId)) {
            currentSwPacks.put(packId, swPack);
            solver.addComponents(swPack);
            ModelPack newPack = createPack(swPack);
            registerPack(newPack);
            registerApis(newPack);
            buildDenyRelationships();
            refresh(-1);
        }
        
    }

    /**
     * remove Xml firmware stuff
     * @param swPackName
     */
    @Override
    public void removeSwPack(String swPackName) {
        // Parses the name like setSwPackLabel, then takes the XML pack out of the solver only
        // while it is still in currentSwPacks, and removes the model pack's APIs, leaf ids and
        // allPacks entry.
        String []s = StringUtils.split(swPackName,".",3);
        if (s.length > 0) {
            String vendor = s[0];
            String name = s[1];
            String version = s[2];
            String packId = XmlPack.createFullName(vendor, name, version);

            //----- Remove from xml model

            if (currentSwPacks.containsKey(packId))
                solver.removeComponents(currentSwPacks.remove(packId));
            // ----- Remove from tree model
            
            if (allPacks.containsKey(packId)) {
                ModelPack packToRemove = allPacks.get(packId);
                
                // APIs are removed only when the pack declares some; dropping its leaf ids from
                // componentMap afterwards stops id lookups, deny parsing and solution checks from
                // finding its components.
                if (!packToRemove.getApis().isEmpty()) {
                    removeApis(packToRemove);
                }
                
                componentMap.keySet().removeAll(packToRemove.getLeaves().keySet());
                allPacks.remove(packId);
            }
        }
        // Runs whether or not the name matched a pack; rebuilding from the remaining componentMap
        // leaves no denier list pointing at a removed component, because parseMatchingCmp skips
        // ids that are no longer indexed.
        buildDenyRelationships();
    }



    /**
     * Only refreshes the downloaded status of a model pack that is already registered, converting
     * the XML populate value with PackStatus.convert; unknown or denied packs are ignored and
     * nothing is recomputed or notified.
     */
    @Override
    public void updateSwPack(XmlPack swPack) {
        if (!"deny".contentEquals(swPack.getLabel())) {
            String packId = swPack.getFullName();
            //----- check if newer version of the current pack already registered
            if (allPacks.containsKey(packId)) {
                // If yes, update it
                allPacks.get(packId).setDownloaded(PackStatus.convert(swPack.getPopulate()));
            }
        }
        
    }

    /**
     * Lighter than reset: drops packs, current XML packs, solver content and API registrations,
     * but keeps componentMap, the dependency indexes and the selection bookkeeping, and notifies
     * no observer.
     */
    @Override
    public void clearModel() {
        allPacks.clear();
        solver.clear();
        currentSwPacks.clear();
        apiManager.clear();
    }

    /**
     * An unknown full name raises PackNotFoundException carrying that name instead of returning
     * null.
     */
    @Override
    public ModelPack getPacks(String id) throws PackNotFoundException{
        if (allPacks.containsKey(id)) {
            return allPacks.get(id);
        } else {
            throw new PackNotFoundException(id);
        }
    }
    
    /**
     * Works in three separate passes, so every component in the list is already selected before
     * any status is computed, and all statuses are set before any is offered as a solution. The
     * maps returned by addSolution and getState are discarded, so no observer is notified and
     * modifiedComponents is not touched.
     */
    @Override
    public void selectCmp(List<ModelComponent> cmps){
        for (ModelComponent cmp : cmps) {
            cmp.select(true);
        }
        
        for (ModelComponent cmp : cmps) {
            DependencyStatus status = getDependencyStatus(cmp);
            cmp.setDependencyStatus(status);
        }
        
        for (ModelComponent cmp : cmps) {
            addSolution(cmp);
            getState(cmp);
        }
        
    }

    /**
     * Returns a copy, so callers cannot change modifiedPacks through it; the order follows HashSet
     * iteration.
     */
    @Override
    public List<ModelPack> getModifiedPacks() {
        return new ArrayList<>(modifiedPacks);
    }

    /**
     * Filters allPacks by isSelected into a new list whose order follows HashMap iteration.
     */
    @Override
    public List<ModelPack> getSelectedPacks() {
        List<ModelPack> selectedPacks = new ArrayList<>();
        for (ModelPack pack : allPacks.values()) {
            if (pack.isSelected())
                selectedPacks.add(pack);
        }
        return selectedPacks;
    }

    @Override
    public List<ModelPack> getAllPacks() {
        List<ModelPack> packs = new ArrayList<>();
        for (ModelPack pack : allPacks.values())
            packs.add(pack);
        return packs;
    }

    public ModelComponent getComponent(Long id) {
        return componentMap.get(id);
    }
    
    /**
     * True from construction and after commitSelection; false only from a cancelSelection until
     * the next commit.
     */
    @Override
    public boolean isOnOk() {
        return bOnOk;
    }
        
    /**
     * Builds a fresh DependencyParser from the component's dependency text and does not store it
     * in the solver, so the cached parser used for selection is not replaced. MCU_INCOMPATIBLE
     * results are logged at info level with condition and id; every status is returned as the
     * parser gives it.
     */
    public DependencyStatus checkMcuCompatible(ModelComponent component) {
        DependencyParser test = new DependencyParser(component.getDependencies());
        test.parse();
        test.checkMcuCompatible(solver, component);
        DependencyStatus mcuStatus = test.getMcuStatus();
        if(mcuStatus == DependencyStatus.MCU_INCOMPATIBLE)
            LOGGER.info("Component with status : MCU_INCOMPATIBLE for condition : "+component.getCondition()+" id : "+component.getId());
        return mcuStatus;
        
    }
    
    /**
     * Returns OK at once for a component with no condition or no dependencies, and OK whenever its
     * cached parser is resolved. Otherwise a stored status other than UNKNOWN is returned
     * unchanged, so results stay cached until computeDependencies resets them. Only on the
     * uncached path does the parser compute the status, and the matching it reports is recorded in
     * requesterMap and solutionMap for later selection changes.
     */
    public DependencyStatus getDependencyStatus(ModelComponent component) {
        DependencyStatus result;
        List<String> peripherals = new ArrayList<>();
        Set<Long> keys = null;
        boolean bExternalMatching = false;
        Map<Long, List<String>> internalMatching = new HashMap<>();

      
        if (component.getCondition().isEmpty() || component.getDependencies().isEmpty()) {
            result = DependencyStatus.OK;
            
            return result;
        }
		// getParser creates, parses and caches the parser by component id on first use, so this
		// method, addSolution and removeSolution all work on the same solution state.
		DependencyParser parser = getParser(component);
        if (parser.isResolved())
            result = DependencyStatus.OK;
        else {
            if (component.getDependencyStatus() != DependencyStatus.UNKNOWN) {
                result = component.getDependencyStatus();
            } else {
                // The parser fills peripherals; they are stored on the component only when
                // non-empty, so an earlier list is kept when this pass finds none.
                result = parser.getDependencyStatus(solver, peripherals);

                if (!peripherals.isEmpty())
                    component.setPeripheral(peripherals);

                switch (result) {
                case OK_WITH_INTERNAL:
                    // Only the internal candidates are recorded, and keys selects the dependencies
                    // indexed in solutionMap below.
                    internalMatching = parser.getInternalMatching();
                    keys = internalMatching.keySet();
                    break;
                // External candidates count only if at least one solution id is a component in
                // componentMap; the break leaves only the inner loop, but once the flag is set it
                // stays set. If none is found the external matching is cleared and the status
                // becomes KO.
                case OK_WITH_EXTERNAL:
	                    Map<Long, List<String>> externalMatching = parser.getExternalMatching();
	                    keys = externalMatching.keySet();
	                    for (Long l : keys) {
	                        for (String solution : externalMatching.get(l)) {
	                            //----- Check if solution is a component of the targeted MCU
	                            Long id = Long.parseLong(solution);
	                            if (componentMap.containsKey(id)) {
	                                bExternalMatching = true;
	                                break;
	                            }
	                        }
	                    }
	                    if (!bExternalMatching) {
	                        // Removed all solutions
	                        externalMatching.clear();
	                        result = DependencyStatus.KO;
	                    }
                    // !!!!! No break here because the case includes the external status !!!!!
                case OK_WITH_INTERNAL_OR_EXTERNAL:
                    // Repeats the componentMap check, then merges external candidates into the
                    // internal matching: a dependency missing from internal takes the external
                    // list, otherwise absent ids are appended. Example: internal {5:[10]} and
                    // external {5:[10,12], 6:[20]} give {5:[10,12], 6:[20]}, which feeds both
                    // indexes.
                    internalMatching = parser.getInternalMatching();
                    externalMatching = parser.getExternalMatching();
                    keys = externalMatching.keySet();
                    for (Long l : keys) {
                        for (String solution : externalMatching.get(l)) {
                            //----- Check if solution is a component of the targeted MCU
                            Long id = Long.parseLong(solution);
                            if (componentMap.containsKey(id)) {
                                bExternalMatching = true;
                                break;
                            }
                        }
                    }
                    if (!bExternalMatching) {
                        // Removed all solutions
                        externalMatching.clear();
                        result = DependencyStatus.KO;
                    }
                    keys = externalMatching.keySet();
                    for (Long l : keys) {
                        if (!internalMatching.containsKey(l)) {
                            internalMatching.put(l, externalMatching.get(l));
                        } else {
                            List<String> internal = internalMatching.get(l);
                            List<String> external = externalMatching.get(l);
                            for (String s : external) {
                                if (!internal.contains(s))
                                    internal.add(s);
                            }
                        }

                    }
                    // After the merge, keys spans every dependency id that has an internal or
                    // external candidate.
                    keys = internalMatching.keySet();
                    break;
                // Any other status, KO or OK for example, leaves keys null, so neither index is
                // updated.
                default:
                    break;
                }

                // requesterMap keeps the first non-empty matching recorded for a component; later
                // recomputations do not replace it until reset clears the map.
                if (!requesterMap.containsKey(component.getId())) {
                    if (!internalMatching.isEmpty()) {
                            requesterMap.put(component.getId(), internalMatching);
                    }
                }

                // Builds the reverse index solution id -> dependency id -> requester ids, without
                // duplicate requesters. Example: component 7 whose dependency 3 can be met by "12"
                // creates solutionMap["12"] = {3:[7]}; component 9 with the same dependency and
                // candidate makes that list [7, 9].
                if (keys != null) {
                    for (Long l : keys) {
                        for (String solution : internalMatching.get(l)) {
                            //----- Get dependency
                            if (!solutionMap.containsKey(solution)) {
                                HashMap<Long, List<Long>> dependency = new HashMap<>();
                                List<Long> requester = new ArrayList<>();
                                requester.add(component.getId());
                                dependency.put(l, requester);
                                solutionMap.put(solution, dependency);
                            } else {
                                Map<Long, List<Long>> dependency = solutionMap.get(solution);
                                if (dependency.containsKey(l)) {
                                    List<Long> requester = dependency.get(l);
                                    if (!requester.contains(component.getId()))
                                        requester.add(component.getId());
                                } else {
                                    List<Long> requester = new ArrayList<>();
                                    requester.add(component.getId());
                                    dependency.put(l, requester);
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Calculate the dependency status of all the components
     * @param id The filter id
     */
    private void computeDependencies(int id) {
        // For NO_CMSIS_PACK_AVAILABLE_CTE, no statuses are recomputed.
        if (id == MvcConstants.NO_CMSIS_PACK_AVAILABLE_CTE)
            return;
        //----- Build the dependency status map
        for (Map.Entry<Long, ModelComponent> entry : componentMap.entrySet()) {
            ModelComponent componentToUpdate = entry.getValue();
            // Model-updated, pack-added and pack-removed ids first reset the stored status to
            // UNKNOWN, forcing getDependencyStatus to ask the parser again and record matchings
            // afresh. Any other id keeps stored statuses, so only components still UNKNOWN are
            // computed, while those with no condition or a resolved parser become OK either way.
            if ((id == MvcConstants.MODEL_HAS_BEEN_UPDATED_CTE) || (id == MvcConstants.PACK_ADDED_CTE) || (id == MvcConstants.PACK_REMOVED_CTE)) {
                componentToUpdate.setDependencyStatus(DependencyStatus.UNKNOWN);
            }
            DependencyStatus result = getDependencyStatus(componentToUpdate);
            componentToUpdate.setDependencyStatus(result);
        }
    }

    /**
     * Add this component in solutions found.
     * @param component
     * @return The list of found requesters (previously KO)
     */
    private Map<Long, DependencyStatus> addSolution(ModelComponent component) {
        // Only a selected component acts as a solution. For each dependency it can satisfy per
        // solutionMap, each requester still in componentMap gets that dependency id added to its
        // cached parser, which is created and parsed here if missing. A requester that becomes
        // resolved is set to OK and reported; unresolved ones keep their status and are left out.
        // Example: selecting 12 with solutionMap["12"] = {3:[7]} adds "3" to parser 7, and if that
        // closed 7's last open dependency the result gains 7 -> OK besides 12's own status.
        ModelComponent requester;
        DependencyParser dependencyParser = null;
        String componentId = Long.toString(component.getId().longValue());
        Map<Long, DependencyStatus> newStatus = new HashMap<>();
        newStatus.put(component.getId(), component.getDependencyStatus());
        
        linkedMap.clear();
        if (component.isSelected()) {
            // link to requester
            if (solutionMap.containsKey(componentId)) {
                for (Map.Entry<Long, List<Long>> entry : solutionMap.get(componentId).entrySet()) {
                    List<Long> requesterIds = entry.getValue();
                    for (Long requesterId : requesterIds) {
                        requester = componentMap.get(requesterId);
                        if (requester != null) {
                            //----- Get requester dependencies
                            dependencyParser = solver.getParser(requesterId);
                            if (dependencyParser == null) {
                                dependencyParser = new DependencyParser(requester.getDependencies());
                                solver.setParser(dependencyParser, requester.getId());
                            }
                            if (dependencyParser != null) {
                                if (!dependencyParser.isParsed())
                                    dependencyParser.parse();
                                dependencyParser.addSolution(Long.toString(entry.getKey().longValue()));
                                if (dependencyParser.isResolved()) {
                                    requester = componentMap.get(requesterId);
                                    requester.setDependencyStatus(DependencyStatus.OK);
                                    newStatus.put(requester.getId(), DependencyStatus.OK);
                                }
                            }
                        }
                    }

                }
            }
        }
        return newStatus;
    }
    
    /**
     * Remove this component from solutions found.
     * @param component
     * @return The id list of newly unresolved dependencies
     * 
     */
    private Map<Long, DependencyStatus> removeSolution(ModelComponent component) {
        // Counterpart of addSolution for a deselected component: for every dependency it could
        // satisfy and every requester of it, the dependency is withdrawn from the requester's
        // parser unless another selected component still satisfies it. An unresolved requester is
        // re-evaluated with the same rule as getDependencyStatus, where external candidates
        // outside componentMap turn OK_WITH_EXTERNAL into KO, and is reported only when its status
        // really changed.
        Map<Long, DependencyStatus> data = new HashMap<>();
        boolean solutionExist = false;
        List<Long> requesters; 
        DependencyParser parser = null;
        List<String> peripherals = new ArrayList<>();
        ModelComponent cmp = null;
        String id = Long.toString(component.getId().longValue());
        DependencyStatus result;
        
        linkedMap.clear();
        if (!component.isSelected()) {
            if (solutionMap.containsKey(id)) {
                for (Map.Entry<Long, List<Long>> entry : solutionMap.get(id).entrySet()) {
                    solutionExist = false;
                    requesters = entry.getValue();
                    Long dependency = entry.getKey();
                    for (Long requester : requesters) {
                        //----- remove from dependency parser
                        solutionExist = anotherSolutionExists(requester, dependency);

                        if (!solutionExist) {
                            // An EngineException thrown anywhere in this block is swallowed,
                            // leaving that requester's status as it was and moving on to the next
                            // requester.
                            try {
                                // keep information that this node is no more a solution of this requester
                                // and get status
                                parser = solver.getParser(requester);
                                parser.removeSolution(Long.toString(dependency.longValue()));

                                if (!parser.isResolved()) {
                                    // TODO check with peripheral as it has been removed of dependencies
                                    cmp = componentMap.get(requester);
                                    result = parser.getDependencyStatus(solver, peripherals);
                                    //----- Check if external dependencies solutions are all outside
                                    // current MCU resources
                                    if (result == DependencyStatus.OK_WITH_EXTERNAL) {
                                        Map<Long, List<String>> externalMatching = parser.getExternalMatching();
                                        boolean bExternalMatching = false;
                                        Set<Long> externalMatchingKeys = externalMatching.keySet();
                                        for (Long l : externalMatchingKeys) {
                                            for (String solution : externalMatching.get(l)) {
                                                // Check if solution is a component of the targeted MCU
                                                Long externalId = Long.parseLong(solution);
                                                if (componentMap.containsKey(externalId)) {
                                                    bExternalMatching = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (!bExternalMatching) {
                                            // Removed all solutions
                                            externalMatching.clear();
                                            result = DependencyStatus.KO;
                                        }
                                    }
                                    // Only real changes are stored and returned, so observers
                                    // receive entries just for requesters whose status moved.
                                    if (result != cmp.getDependencyStatus()) {
                                        cmp.setDependencyStatus(result);
                                        data.put(cmp.getId(), result);
                                    }
                                }
                            } catch (EngineException e) {

                                // Dependency not found 
                            }
                        }
                    }
                }
            }
        }
        return data;
    }
 

    /**
     * Searches the requester parser's candidates for this dependency, external matching first,
     * then internal. changeComponentState deselects the component before removeSolution runs, so
     * the component being removed never counts as its own alternative.
     */
    private boolean anotherSolutionExists(Long requester, Long dependency) {
        DependencyParser parser = solver.getParser(requester);
        boolean found = findSelectedMatchingComponent(parser.getExternalMatching(), dependency);
        if (!found) {
            found = findSelectedMatchingComponent(parser.getInternalMatching(), dependency);
        }
        return found;
        
    }
    
    /**
     * True on the first candidate id that is both in componentMap and selected; a dependency id
     * absent from the matching, or only unknown or unselected ids, gives false.
     */
    private boolean findSelectedMatchingComponent(Map<Long, List<String>> matchingCmp, Long dependency) {
        if (matchingCmp.containsKey(dependency)) {
            for (String solution : matchingCmp.get(dependency)) {
                Long externalId = Long.parseLong(solution);
                if (componentMap.containsKey(externalId) && componentMap.get(externalId).isSelected())
                    return true;
            }
        }
        return false;
    }
    
    /**
     * Keep state of components to observer status
     * @param component component to update
     * @return The complete list of components to be notified
     */
    private Map<Long, Boolean> getState(ModelComponent component) {
        // Returns the component's enabled flag together with the enabled flags of all its deniers,
        // keyed by id, so one toggle also refreshes the components linked to it by deny rules.
        Map<Long, Boolean> newStates = new HashMap<>();
        newStates.put(component.getId(), component.isEnabled());

        linkedMap.clear();

        processDeniedComponents(component, newStates);

        return newStates;
    }
    
    /**
     * Deniers are the lists built by buildDenyRelationships; a component with none adds nothing
     * beyond its own entry from getState.
     */
    private void processDeniedComponents(ModelComponent component, Map<Long, Boolean> newStates) {
        for (ModelComponent denier : component.getDeniers()) {
            newStates.put(denier.getId(), denier.isEnabled());
        }
    }
    
    /**
     * Build all "deny" relationships in the whole model
     */
    private void buildDenyRelationships() {
        // Two passes are needed because links are added in both directions: building one
        // component's links also adds to other components' lists, so every list must be emptied
        // first or a later clear would wipe links already added.
        Collection<ModelComponent> allComponents = componentMap.values();
        //----- Clear the denier list
        for (ModelComponent component : allComponents) {
            component.getDeniers().clear();
        }
        //----- Build the list of component denier for each component
        for (ModelComponent component : allComponents) {
            buildDenyRelationships(component);
        }
    }
    
    /**
     * Build denied component for a single component
     * @param component The component to process
     */
    private void buildDenyRelationships(ModelComponent component) {
        // Components without a condition deny nothing themselves, but can still be denied through
        // other components' rules.
        if (component.getCondition().isEmpty())
            return;
        DependencyParser parser = getParser(component);

        List<String> denydConditionIds = parser.getDenyComponent();
        if (!denydConditionIds.isEmpty()) {
            //----- Parse all denied rule
            
            for (String denyConditionId : denydConditionIds) {
                // Deny condition ids come as strings, are parsed as Long and looked up in the
                // solver; ids the solver does not return are skipped.
                FilterComponent denyCondition = solver.getDependency(Long.valueOf(Long.parseLong(denyConditionId)));
                if (denyCondition != null) {
                    processDeniedComponent(component, denyCondition);
                }
            }               
        } 
    }
    
    /**
     * Collects the components named in the condition's internal and external matching strings and
     * links each with the denier in both directions. Example: denier 7 whose condition lists
     * internal "12,15" gives 12 and 15 the denier 7, and 7 gets 12 and 15 as deniers.
     */
    private void processDeniedComponent(ModelComponent denier, FilterComponent condition) {
        List<ModelComponent> deniedComponents = new ArrayList<>();
        String internals = condition.getInternalMatchingCmp();
        if (!internals.isEmpty())
            deniedComponents.addAll(parseMatchingCmp(internals));
        String externals = condition.getExternalMatchingCmp();
        if (!externals.isEmpty())
            deniedComponents.addAll(parseMatchingCmp(externals));
        if (!deniedComponents.isEmpty()) {
            //----- Affect the denied relationship
            for (ModelComponent deniedComponent : deniedComponents) {
                deniedComponent.addDenier(denier);
                componentMap.get(denier.getId()).addDenier(deniedComponent);
            }
        }
    }
    
    /**
     * Splits a comma-separated id list; StringUtils.split drops empty tokens, so "12,,15" yields
     * 12 and 15. Ids missing from componentMap are skipped, and a non-numeric token makes
     * Long.parseLong throw NumberFormatException.
     */
    private List<ModelComponent> parseMatchingCmp(String matching) {
        String [] v;
        String id;
        Long l;
        List<ModelComponent> matchingCmp = new ArrayList<>();
        if (matching.isEmpty())
            return matchingCmp;
        v = StringUtils.split(matching, ",");
        for (int i = 0; i < v.length; i++) {
            id = v[i];
            l = Long.parseLong(id);
            if (componentMap.get(l) != null) {
                matchingCmp.add(componentMap.get(l));
            }
        }
        return matchingCmp;
    }
    

    /**
     * Get the dependency parser for this component <br>
     * Dependencies are parsed if necessary
     * @param cmp A component
     * @return The dependency parser for this component
     */
    DependencyParser getParser(ModelComponent cmp) {
        // Shared by getDependencyStatus and buildDenyRelationships: the parser is cached by
        // component id in the solver, so every caller sees the same parsed state and the solutions
        // added or removed by selection changes.
        DependencyParser parser = solver.getParser(cmp.getId());
        if (parser == null) {
            parser = new DependencyParser(cmp.getDependencies());
            solver.setParser(parser, cmp.getId());
        }
        if (!parser.isParsed()) {
            parser.parse();
        }
        return parser;
    }
    
    /**
     * Lets each pack's tree refresh its dependency information from this model before returning;
     * the list order follows allPacks iteration.
     */
    @Override
    public List<ComponentTree> getComponents() {
        List<ComponentTree> newList = new ArrayList<>();
        //----- Get the component list from all packs
        for (ModelPack pack : allPacks.values()) {
            ComponentTree tree = pack.getTree();
            tree.updateDependencies(this);
            newList.add(tree);
        }
        return newList;
    }

    /**
     * Main path for a user toggle: the component is appended to modifiedComponents for
     * cancelSelection, its selection set, and solutions propagated by pack kind. Third-party packs
     * also join modifiedPacks, become selected on any selection, and on deselection recompute
     * their flag, leaving preferences once no component is selected. Integrated packs only
     * propagate solutions; any other pack reports just the component's own status. An unknown id
     * does nothing.
     */
    @Override
    public void changeComponentState(Long id, boolean selected) {
        ModelComponent component = componentMap.get(id);
        if (component != null) {
            LOGGER.debug(component.toString());
            modifiedComponents.add(component);
            component.select(selected);
            ModelPack pack = component.getPack();
            Map<Long, DependencyStatus> dependencyStatusMap;
            if (pack instanceof ModelThirdPartyPack) {
                modifiedPacks.add(pack);
                if (selected) {
                    dependencyStatusMap = addSolution(component);
                    pack.setSelected(true);
                }
                else {
                    dependencyStatusMap = removeSolution(component);
                    pack.updateSelected();
                    if (pack.isSelected() == false) {
                        //----- Automatically set all deselected 
                        preferences.updatePack(pack.getFullName(), false);
                    }
                }
            } else if (pack instanceof ModelIntegratedPack){
                if (selected)
                    dependencyStatusMap = addSolution(component);
                else
                    dependencyStatusMap = removeSolution(component);
            } else {
                dependencyStatusMap = new HashMap<>();
                dependencyStatusMap.put(component.getId(), component.getDependencyStatus());
            }

            // Every toggle ends with one statusChanged per observer plus one
            // EventMcuUpdateThirdParty property change, carrying enabled flags and changed
            // statuses together.
            Map<Long, Boolean> selectionStatusMap = getState(component);
            notify(selectionStatusMap, dependencyStatusMap);
        }
    }
    
    /**
     * Delegates by id, so a component that is not in componentMap is ignored.
     */
    public void changeComponentState(ModelComponent component, boolean selected) {
        changeComponentState(component.getId(), selected);
    }


    /**
     * Accepts the edits: cancelSelection can no longer undo them, and isOnOk reports true again.
     */
    @Override
    public void commitSelection() {
        bOnOk = true;
        modifiedComponents.clear();
    }

    /**
     * Undoes every toggle since the last commit by toggling each recorded component back;
     * changeComponentState appends to modifiedComponents while this runs, which is why the loop
     * walks a copy and the list is emptied afterwards.
     */
    @Override
    public void cancelSelection() {
        //----- Apply inverse modifications
        bOnOk = false;
       
        // Copy the modified component list to avoid concurrent modifications
        List<ModelComponent> modifiedComponentsLatch = new ArrayList<>(modifiedComponents);
        // Entries are replayed in order, one inverse toggle each. Example: a component toggled on
        // and then off is listed twice; replaying switches it on and then off, back to its first
        // state.
        for (ModelComponent component : modifiedComponentsLatch) {
            boolean wasSelected = component.isSelected();
            changeComponentState(component, !wasSelected);
            if (component.isSelected()) {
                ModelPack pack = component.getPack();
                if (pack instanceof ModelThirdPartyPack) {
                    removeSolution(component);
                    if (pack.getSelectedComponents().isEmpty()) {
                        pack.setSelected(false);
                        preferences.updatePack(pack.getFullName(), false);
                    }
                }
            } else {
                addSolution(component);
            }
        }
        modifiedComponents.clear();
        
        // If the import operation was aborted, withdraw the migration information
        if(migrationAccepted){
            // revertMigration restores the MCU's third-party IPs from their migration states;
            // clearing the flag stops a later cancel from reverting again.
            revertMigration();
            migrationAccepted = false;
        }
    }
    
    /**
     * Builds the tree for a known component id, searching solutions only on request; an unknown id
     * is logged at warn level and null is returned, so callers must handle null.
     */
    @Override
    public ComponentDependencyTree getDependencyTree(Long id, boolean withSolutions) {
        ComponentDependencyTree tree = null;
        ModelComponent component = componentMap.get(id);
        if (component != null) {
            tree = ComponentDependencyTree.create(component, this);
            if (withSolutions)
                tree.findSolutions();
        } else {
            LOGGER.warn("ID not found in model: " + id);
        }
        return tree;
    }

    /**
     * Downloads the whole pack owning the component, named vendor.name.version in the same shape
     * the other pack-name methods split, on a new DownloadThirdPartyThread; its callback calls
     * modelUpdated on each observer. Each started thread is kept in dwlThreadList, and an unknown
     * id starts nothing.
     */
    @Override
    public void downloadPack(Long id) {
        ModelComponent component = componentMap.get(id);
        if (component != null) {
            ModelPack pack = component.getPack();
            String packName = pack.getVendor()+"."+pack.getName()+"."+pack.getVersion();
            List<String> listOfPack = new ArrayList<>();
            listOfPack.add(packName);
            DownloadThirdPartyThread dwlThread = new DownloadThirdPartyThread(listOfPack, new Runnable() {
                @Override
                public void run() {
                    // inform for end of download
                    for (Observer obs : observerList) {
                        obs.modelUpdated();
                    }
                }
            });
            dwlThreadList.add(dwlThread);
            dwlThread.start();
        }
    }

    /**
     * Only registered packs change: the stored preference and the model pack flag are both
     * updated, then refresh(-1) recomputes statuses and notifies observers.
     */
    @Override
    public void updatePackPreference(String packFullName, boolean inPreferences) {
        if (allPacks.containsKey(packFullName)) {
            preferences.updatePack(packFullName, inPreferences);
            allPacks.get(packFullName).setInPreferences(inPreferences);
            refresh(-1);
        }
    }

    /**
     * The argument is a pack full name used as an allPacks key. A selected pack is deselected and
     * marked modified and its selected components deselected; an unknown or unselected pack is
     * left alone, and no solver state or observer is touched here.
     */
    @Override
    public void disablePackVersion(String packVersion) {
        if (allPacks.containsKey(packVersion)) {
            ModelPack pack = allPacks.get(packVersion);
            if (pack.isSelected()) {
                pack.setSelected(false);
                modifiedPacks.add(pack);
                for (ModelComponent component : pack.getSelectedComponents()) {
                    LOGGER.debug("disable "+component.toStringLite());
                    component.select(false);
                }
            } 
        }
    }

//----- Migration 

    /**
     * Start the migration process
     * @param originPackFullName The base third party
     * @param targetPackFullName The new third party
     * @return the list of error messages, empty if none
     */
    @Override
    public List<String> startMigration(String originPackFullName, String targetPackFullName) {
        // The backup event fires only when no migration is ongoing, so only the first of several
        // consecutive starts triggers it. The migration is then created with this model as result
        // listener, and a false start adds Migration.getStatus() messages; MigrationNotPossible
        // and NoMigrationOngoing become messages as well, so failures come back in the list
        // instead of as exceptions.
        boolean result = false;
        List<String> errorList = new ArrayList<>();
        
        try {
            if(!Migration.ongoing()){
                MxSystem.getMxSystem().firePropertyChange("EventGuiCreateIocBackup", "don't care", "don't care");
            }
            
            Migration.create(originPackFullName, targetPackFullName);
            
            Migration.setResultListener(this);
            ModelPack targetPack = allPacks.get(targetPackFullName);
            // A target that is not a third-party pack starts nothing after Migration.create and
            // returns an empty list.
            if (targetPack instanceof ModelThirdPartyPack) {
                // need some cast
                ModelThirdPartyPack tpPack = (ModelThirdPartyPack) targetPack;
                
                // Drops any earlier verdict, so only a userVerdict given for this migration can
                // make cancelSelection revert it.
                this.migrationAccepted = false;
                
                // case of integrated pack => soft migration
                ModelPack originPack = allPacks.get(originPackFullName);

                // Example: origin major 1 and target major 2 with a compatibility file starts with
                // that file; 2 to 2, or an origin that is not a third-party pack, starts without
                // one.
                boolean majorVersionChange = false;
                if(originPack instanceof ModelThirdPartyPack){
                    majorVersionChange = (targetPack.getPackVersionDescriptor().major.intValue() > originPack.getPackVersionDescriptor().major.intValue());
                }
                if (majorVersionChange && tpPack.hasCompatibilityFile()) {
                    // major changes with API versions
                    result = Migration.start(tpPack.getCompatibilityFile());
                } else {
                    // minor changes
                    result = Migration.start();
                }
                if (!result) {
                    errorList.addAll(Migration.getStatus());
                }
            }
        } catch (Migration.MigrationNotPossible | Migration.NoMigrationOngoing e) {
            errorList.add(e.getMessage());
        }
        return errorList;
    }

    /**
     * Migration callback: selects the components named by the IP's parameters in the pack with
     * that full name.
     */
    @Override
    public void ipAddedByMigration(String name, ThirdPartySw ip) {
        selectPackComponents(name, ip);
    }

    /**
     * Migration callback: deselects the named pack and its selected components through
     * disablePackVersion.
     */
    @Override
    public void ipRemovedByMigration(String name, ThirdPartySw ip) {
        disablePackVersion(name);
    }

    /**
     * between the PopUpDialog in MX and the MigrationDialog in IPMode
     */
    @Override
    public void userVerdict(boolean accepted) {
        // Only stores the verdict; it takes effect when cancelSelection runs while it is true.
        this.migrationAccepted = accepted;
    }
    
    
    //---- Migration information (to be displayed to the user)
    
    @Override
    public void setMigrationInfo(Map<String, List<MigrationVersion>> info) {
        // Replaces the stored map, which registerPack reads for packs registered later, and pushes
        // each entry's version list to a matching third-party pack already in allPacks; entries
        // for unknown or integrated packs are only stored.
        migrationInfo.clear();
        migrationInfo.putAll(info);
        
        if(!allPacks.isEmpty()){
            for(Map.Entry<String, List<MigrationVersion>> entry : info.entrySet()){
                String packName = entry.getKey();
                if(allPacks.containsKey(packName)){
                    ModelPack pack = allPacks.get(packName);
                    if(pack instanceof ModelThirdPartyPack){
                        ((ModelThirdPartyPack)pack).setMigrationList(entry.getValue());
                    }
                }
            }
        }
    }
    
//----- APIs
    /**
     * APIs check the existence of Software Components API 
     * @param component
     * @return true if the API of the component exists
     */
    @Override
    public boolean apiExists(ModelComponent component) {
        // The lookup key is the component's PDSC class, group and API version, the same triple
        // selectApi passes.
        return apiManager.apiExists(component.getPdscClass(), component.getGroup(), component.getApiVersion());
    }

    /**
     * select a Software API
     * @param component
     */
    @Override
    public void selectApi(ModelComponent component) {
        // The selection is recorded only in the API manager; no observer is notified and no
        // dependency status changes.
        apiManager.selectApi(component.getPdscClass(), component.getGroup(), component.getApiVersion());
        
    }

    /**
     * Fires the backup deletion event, then walks every third-party IP of the current MCU: IPs
     * being added by the migration are deselected in the model and removed from the MCU, IPs being
     * removed get their components selected again from stored parameters, and each IP ends with
     * migration state NONE.
     */
    private void revertMigration(){
        Mcu mcu = MxSystem.getMxMcu();
        MxSystem.getMxSystem().firePropertyChange("EventGuiDeleteIocBackup", "don't care", "don't care");
        ThirdPartySw sw;
        
        List<String> ips = mcu.getAllThirdPartyIp();
        for(String s : ips){
            sw = (ThirdPartySw) mcu.getIP(s);
            Middleware.MigrationState state = sw.getMigrationState();
            
            if(state == Middleware.MigrationState.TO_BE_ADDED){
                // nothing notified by MX...
                disablePackVersion(s);
                mcu.removeThirdParty(s);
                
            } else if( state == Middleware.MigrationState.TO_BE_REMOVED){
                selectPackComponents(s, sw);
                
            }
            sw.setMigrationState(Middleware.MigrationState.NONE);
        }

    }

    /**
     * Rebuilds a selection from an IP's stored parameters, after marking the pack selected and
     * modified. Names containing CONDITION and null values are skipped; "true" picks the component
     * by parameter name, "false", "disable" or "DISABLE" pick nothing, and any other value picks
     * by name and value. Duplicates are dropped before selectCmp, which sets statuses without
     * notifying. A missing pack is logged at error level; any other exception logs its message
     * and, at debug level, its stack trace.
     */
    private void selectPackComponents(String s, ThirdPartySw sw) {
        List<ModelComponent> componentList = new ArrayList<>();
        ModelPack pack;
        ModelComponent component;
        
        try {
            pack = getPacks(s);
            if (pack instanceof ModelThirdPartyPack) {
                modifiedPacks.add(pack);
                component = null;
                pack.setSelected(true);
                List<RefParameter> listOfRefParam = sw.getAllRefParameters();
                if ((listOfRefParam != null) && !listOfRefParam.isEmpty()) {
                    for (RefParameter refParam : listOfRefParam) {
                        component = null;
                        String paramName = refParam.getName();
                        if (paramName.contains("CONDITION")) {
                            continue;
                        }
                        String value = sw.getParameterValue(paramName, null);
                        if (value == null) {
                            // TODO should we add an error here ?
                            continue;
                        }
                        switch (value) {
                        case "true":
                            component = pack.getComponent(paramName);
                            break;
                        case "false":
                        case "disable":
                        case "DISABLE":
                            break;
                        default:
                            component = pack.getComponent(paramName, value);
                            break;
                        }
                        if (component != null && !componentList.contains(component)) {
                            componentList.add(component);
                        }
                    }
                    selectCmp(componentList);
                }
            }
        } catch(PackNotFoundException e){
            LOGGER.error("Pack not found: "+ e.getMessage());
        }
        catch (Exception e) {
            LOGGER.error(e.getMessage());
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            LOGGER.debug(writer);
        }
    }

    /**
     * Only changeComponentState calls this; the property change carries null as its new value, and
     * listeners read state from the model.
     */
    private void notify(Map<Long, Boolean> selectionStatusMap, Map<Long, DependencyStatus> dependencyStatusMap) {
        for (Observer observer : observerList) {
            observer.statusChanged(selectionStatusMap, dependencyStatusMap);
        }
        // Update dependency status in plugins
        MxSystem.getMxSystem().firePropertyChange("EventMcuUpdateThirdParty", "not used", null);
    }
    
    /**
     * Register a software pack in the manager
     * @param pack The new pack to be registered
     */
    private void registerPack(ModelPack pack) {
        // Makes a pack visible to lookups: full name into allPacks, every leaf into componentMap
        // (replacing a component with the same id), the preference flag from stored preferences,
        // and for third-party packs any migration list received earlier through setMigrationInfo.
        // Solver registration is left to callers.
        String packFullName = pack.getFullName();

        //----- Add in map
        allPacks.put(packFullName, pack);

        componentMap.putAll(pack.getLeaves());
        


        pack.setInPreferences(preferences.hasPack(pack.getFullName()));
        
        // Set pack migration list
        if(pack instanceof ModelThirdPartyPack){
            if (migrationInfo.containsKey(packFullName)) 
                ((ModelThirdPartyPack)pack).setMigrationList(migrationInfo.get(packFullName));
        }

    }
    
    /**
     * Integrated XML packs become ModelIntegratedPack and are tracked so reset can remove their
     * listeners; every other XmlPack is cast to XmlThirdPartyPack, so any other subtype raises
     * ClassCastException.
     */
    private ModelPack createPack(XmlPack pack) {
        if (pack instanceof XmlIntegratedPack) {
            ModelIntegratedPack newModelPack = new ModelIntegratedPack((XmlIntegratedPack) pack, this);
            integratedPacks.add(newModelPack);
            return newModelPack; 
        } else {
            return new ModelThirdPartyPack((XmlThirdPartyPack) pack, this);
        }
    }

    /**
     * Register all the API definitions of the pack
     * @param pack the newly registered pack
     */
    private void registerApis(ModelPack pack) {
        // Register Software Components API
        for(Api api : pack.getApis()){
            // Each API is registered under the owning pack's full name, the same key removeApis
            // uses to take it out.
            apiManager.registerApi(api,pack.getFullName());
        }
    }
    
    /**
     * Remove all the API definitions of the pack
     * @param pack the pack that must be removed from list
     */
    private void removeApis(ModelPack pack) {
        
        // Uses the same pack full name as registration; removeSwPack calls this only when the pack
        // declares at least one API.
        for(Api api : pack.getApis()) {
            apiManager.removeApi(api,pack.getFullName());
        }

    }

}
