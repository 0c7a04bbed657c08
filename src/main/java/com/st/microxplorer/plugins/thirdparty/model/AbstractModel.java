/*
 * Declares, as abstract methods, the operations used to read and change the pack and component
 * backend: replacing, adding, updating, labeling and removing packs, selecting and committing or
 * cancelling components, building dependency trees, migrating packs and selecting APIs. Only
 * observer registration is implemented here; every other behavior comes from subclasses.
 * Subclasses reach the registered observers through the protected list.
 */
package com.st.microxplorer.plugins.thirdparty.model;

import com.st.microxplorer.plugins.thirdparty.gui.view.Observer;
import com.st.microxplorer.plugins.thirdparty.model.tree.ComponentTree;
import com.st.microxplorer.plugins.thirdparty.util.MigrationVersion;
import com.st.microxplorer.plugins.thirdparty.xml.XmlPack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Interface used by the Jtree in order to communicate with the data backend.
 * Decouples the UI from the backend allowing code reuse.
 *
 */
public abstract class AbstractModel {

	/**
	 * Filled by addObserver and read directly by subclasses. Because it is an ArrayList,
	 * registering the same observer twice stores it twice.
	 */
	protected final ArrayList<Observer> observerList=new ArrayList<>();

    public abstract void setSwPacks(Map<String,XmlPack> swPacks);

    public abstract void addSwPack(XmlPack pack);

    public abstract void removeSwPack(String packFullname);

    public abstract void setSwPackLabel(String packFullname, String label);

    public abstract void removeSwPackLabel(String packFullname);

    public abstract void updateSwPack(XmlPack swPack);

    /**
     * Delete all the informations about the mcu and the sw packs
     */
    public abstract void clearModel();

    public abstract void reset();

    public abstract void refresh(int updateId);

    public abstract void resetModificationList();

    public abstract void updatePackPreference(String packFullname,boolean selected);

    public abstract void selectCmp(List<ModelComponent> cmpList);

    public abstract List<ModelPack> getModifiedPacks();

    public abstract List<ModelPack> getSelectedPacks();

    public abstract List<ModelPack> getAllPacks();

    /**
     * Declared to throw ThirdPartyModel.PackNotFoundException, so callers must handle a full name
     * that matches no pack.
     */
    public abstract ModelPack getPacks(final String packFullname) throws ThirdPartyModel.PackNotFoundException;

    public abstract boolean isOnOk();

    /**
     * No null or duplicate check is made before the observer is appended.
     */
    public void addObserver(Observer obs){
    	observerList.add(obs);
    }

    public abstract List<ComponentTree> getComponents();

    public abstract ComponentDependencyTree getDependencyTree(Long cmpId, boolean withSolutions);

    public abstract void changeComponentState(Long cmpId, boolean state);

    public abstract void downloadPack(Long cmpId);

    public abstract void commitSelection();

    public abstract void cancelSelection();

    public abstract void disablePackVersion(String packFullname);

    public abstract void setMigrationInfo(Map<String, List<MigrationVersion>> migrationInfo);

    public abstract List<String> startMigration(String basePackFullname, String targetPackFullname);

    public abstract boolean apiExists(ModelComponent apiComponent);

    public abstract void selectApi(ModelComponent apiComponent);

}
