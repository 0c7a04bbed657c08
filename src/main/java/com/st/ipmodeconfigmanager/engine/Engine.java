/*
 * Keeps in-memory lists of modes, reference parameters and config files for a pack whose CubeMX
 * folder holds Modes.xml and Configs.xml files, and passes every read and write through an
 * XmlManager. openPack or openXmlFiles point the XmlManager at the files, then rebuild state
 * through a new Factory built on this engine (createFile, then createRefModes). Edit methods
 * change both the lists and the XmlManager and fire named PropertyChangeEvents, and save writes
 * the XmlManager out. generateModeConfigFiles builds the XML files from parsed PDSC data through
 * MxPackages and reloads them, while openProject reloads a project and adds any missing default
 * header entries.
 */
package com.st.ipmodeconfigmanager.engine;

import com.st.components.pdscmanager.xml.PdscPackages;
import com.st.components.pdscmanager.xml.common.Description;
import com.st.components.pdscmanager.xml.components.Component;
import com.st.components.pdscmanager.xml.conditions.Condition;
import com.st.ipmodeconfigmanager.xml.MxPackages;
import com.st.ipmodeconfigmanager.xmlManager.XmlManager;
import com.st.ipmodeconfigmanager.xmlManager.ipconfig.RefBspComponent;
import com.st.ipmodeconfigmanager.xmlManager.ipconfig.RefConfig;
import com.st.ipmodeconfigmanager.xmlManager.ipconfig.RefConfigFile;
import com.st.ipmodeconfigmanager.xmlManager.ipmode.BspDependency;
import com.st.ipmodeconfigmanager.xmlManager.ipmode.Parameter;
import com.st.ipmodeconfigmanager.xmlManager.ipmode.RefMode;
import com.st.ipmodeconfigmanager.xmlManager.ipmode.RefParameter;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * contains collections of functions necessary for the manipulation of
 * customized objects.
 *
 */
public class Engine implements IEngine {

	/**
	 * Null after the no-argument constructor until setXmlManager is called; almost every loading
	 * and saving method dereferences it.
	 */
	private XmlManager xmlManager;
	/**
	 * Replaced with a new Factory on each openXmlFiles or openPack call.
	 */
	private Factory factory;
	private PropertyChangeSupport propertychangesupport;
	private List<RefMode> refModesList;
	private List<RefParameter> refParametersList;
	/**
	 * The elements are the package's own File type, not java.io.File, which this class always
	 * writes fully qualified.
	 */
	private List<File> filesList;
	/**
	 * Set only when openPack finds a .pdsc file, so it keeps the previous pack's path if a later
	 * pack has none.
	 */
	private String pdscFilePath;

	public Engine(XmlManager xmlManager) {
		this.xmlManager = xmlManager;
		this.refModesList = new ArrayList<>();
		this.refParametersList = new ArrayList<>();
		this.filesList = new ArrayList<>();
		this.propertychangesupport = new PropertyChangeSupport(this);
	}

	public Engine() {
		this.refModesList = new ArrayList<>();
		this.refParametersList = new ArrayList<>();
		this.filesList = new ArrayList<>();
		this.propertychangesupport = new PropertyChangeSupport(this);
	}

	public XmlManager getXmlManager() {
		return xmlManager;
	}

	public void setXmlManager(XmlManager xmlmanager) {
		xmlManager = xmlmanager;
	}

	public Factory getFactory() {
		return factory;
	}

	public void setFactory(Factory factory) {
		this.factory = factory;
	}

	public List<RefMode> getRefModesList() {
		return this.refModesList;
	}

	/**
	 * Stores the caller's list itself, so later changes to either list affect the other.
	 */
	public void setRefModesList(List<RefMode> reflist){
		refModesList = reflist;
	}

	public List<RefParameter> getRefParametersList() {
		return this.refParametersList;
	}

	public void setRefParametersList(List<RefParameter> refparameterslist){
		refParametersList = refparameterslist;
	}

	public List<File> getFileList() {
		return this.filesList;
	}

	/**
	 * Copies into the existing list instead of swapping the reference, so a list already returned
	 * by getFileList stays current.
	 */
	public void setFilelist(List<File> fileList){
		filesList.clear();
		filesList.addAll(fileList);
	}

	public List<String> getModesNames(){
		List<String> namelist=new ArrayList<String>();
		for( RefMode mode: this.getRefModesList() ){
			namelist.add(mode.getName());
		}
		return namelist;
	}

	/**
	 * Adds the parameters of every mode with this name, so duplicate mode names give a
	 * concatenated list; a null modename throws NullPointerException.
	 */
	public List<String> getParametersNames(String modename){
		List<String> namelist=new ArrayList<String>();
		for( RefMode mode: this.getRefModesList() ){
			if( modename.equals(mode.getName())){
				for( Parameter parameter : mode.getParameters() ){
					namelist.add(parameter.getName());
				}
			}
		}
		return namelist;
	}

	public List<String> getRefParametersNames(){
		List<String> namelist=new ArrayList<String>();
		for( RefParameter refparameter : this.getRefParametersList() ){
			namelist.add(refparameter.getName());
		}
		return namelist;
	}

	public List<String> getFilesNames(){
		List<String> namelist=new ArrayList<String>();
		for( File file : this.getFileList() ){
			namelist.add(file.getName());
		}
		return namelist;
	}

	/**
	 * Returns the first file whose name matches, or null; getConfigFile below does the same
	 * lookup.
	 */
	public File getFile(String name)
	{
		for (File file : filesList) {
			if (file.getName().equals(name)) {
				return file;
			}
		}
		return null;
	}

	/**
	 * Unlike openPack, it neither clears the existing lists nor fires the open event, and it sets
	 * no pdsc path.
	 */
	public void openXmlFiles(String ipmodespath, String ipconfigspath){
		xmlManager.setPath(ipmodespath, "ipmode");
		xmlManager.setPath(ipconfigspath, "ipconfig");
		this.factory = new Factory( this );
		this.factory.createFile();
		this.factory.createRefModes();

	}


	public RefParameter getRefParameter(String  name) {
		for (RefParameter refp : this.getRefParametersList()) {
			if (refp.getName().equals(name)) {
				return refp;
			}
		}
		return null;
	}

	/**
	 * Matches on the comment rather than the name; a parameter whose getComment returns null
	 * throws NullPointerException here.
	 */
	public RefParameter getRefParameterWithComment(String  comment) {
		for (RefParameter refp : this.getRefParametersList()) {
			if (refp.getComment().equals(comment)) {
				return refp;
			}
		}
		return null;
	}

	public RefMode getRefMode(String name) {
		for (RefMode ref : this.refModesList) {
			if (ref.getName().equals(name)) {
				return ref;
			}
		}
		return null;
	}

	public File getConfigFile(String name) {
		for (File cfile : this.filesList) {
			if (cfile.getName().equals(name)) {
				return cfile;
			}
		}
		return null;
	}

	/**
	 * Only the top level of path and its CubeMX subfolder are scanned; listFiles returns null when
	 * path is not a readable directory, and the loop then throws NullPointerException.
	 */
	public void openPack(String path) {
		String ipModesPath = null;
		String ipConfigsPath = null;
		String pdscPath = null;
		java.io.File folder = new java.io.File(path);
		java.io.File[] listOfFiles = folder.listFiles();
		for(java.io.File file : listOfFiles)
		{
			if( file.isDirectory() && file.getName().equals("CubeMX")) {
				for(java.io.File f : file.listFiles())
				{
					// Matching uses contains, so when several files match, the last one listed
					// wins; a path left null is still passed to setPath.
					if( f.getName().contains("Modes.xml")) {
						ipModesPath = f.getAbsolutePath();
					}
					else if (f.getName().contains("Configs.xml")) {
						ipConfigsPath = f.getAbsolutePath();

					}
				}
			}
			else if (file.getName().contains(".pdsc")){
				pdscPath = file.getAbsolutePath();
				this.pdscFilePath = pdscPath;
			}
		}
		this.getXmlManager().setPath(ipModesPath, "ipmode");
		this.getXmlManager().setPath(ipConfigsPath, "ipconfig");
		this.getXmlManager().setPath(pdscPath, "pdsc");
		// The lists are emptied before the Factory runs, so the rebuild does not append to the
		// previous pack's entries.
		this.filesList.clear();
		this.refModesList.clear();
		this.refParametersList.clear();
		this.factory = new Factory( this );
		this.factory.createFile();
		this.factory.createRefModes();
		// Listeners are told a new pack was loaded only after the lists are rebuilt, so they read
		// the fresh contents.
		this.propertychangesupport.firePropertyChange("opennewxmlevents", null, null);
	}

	/**
	 * Removal by the old name comes before the add; in the reverse order, a save that keeps the
	 * same name would remove the parameter that was just added.
	 */
	public void saveParameter(String refModeName, Parameter parameter, String refConfigFileName, String oldName){
		this.getXmlManager().removeParameter(refModeName, oldName );
		this.getXmlManager().addParameter(refModeName, parameter, refConfigFileName);
	}

	public void saveRefParameter(RefParameter refparameter, String modename, String refConfigFileName){

		// The XmlManager receives a new RefParameter built from the argument, and the parameter
		// added to the mode comes from createParameter.
		this.getXmlManager().addRefParameter(new RefParameter( refparameter, true), refConfigFileName);
		this.getXmlManager().addParameter( modename, refparameter.createParameter(),refConfigFileName);
		// One mode event fires for each mode with that name, then one reference-parameter event
		// carrying the new name.
		for( RefMode mode : this.getRefModesList() ){
			if(mode.getName().equals(modename)){
				this.propertychangesupport.firePropertyChange("refmodeparameterschangeevents", mode.getName(), mode);
			}
		}
		this.propertychangesupport.firePropertyChange("refparameterchangeevent", null, refparameter.getName());

	}


	/**
	 * If no reference parameter has this name, remove(null) leaves the list unchanged; an unknown
	 * mode name makes mode null and throws at getParameters.
	 */
	public void deleteParameter(String parameter, String modeNname) {
		List<Parameter> list = new ArrayList<Parameter>();
		this.getRefParametersList().remove(this.getRefParameter(parameter));
		this.propertychangesupport.firePropertyChange("refparameterchangeevent", parameter, null);
		RefMode mode = this.getRefMode(modeNname);
		// The loop walks a copy, so removing from the mode's own list does not raise
		// ConcurrentModificationException; one event fires per removed parameter.
		list.addAll( mode.getParameters());
		for( Parameter param: list ){
			if( param.getName().equals(parameter) ){
				mode.getParameters().remove(param);
				this.propertychangesupport.firePropertyChange("refmodeparameterschangeevents", mode.getName(), mode);
			}
		}
		this.getXmlManager().removeRefParameter(parameter);
	}

	/**
	 * Matching is by comment, not name, both in the engine list and in every parameter of the
	 * mode.
	 */
	public void deleteRefParameter(RefParameter refParameter, String modeNname) {
		List<Parameter> list = new ArrayList<Parameter>();
		this.getRefParametersList().remove(this.getRefParameterWithComment(refParameter.getComment()));
		this.propertychangesupport.firePropertyChange("refparameterchangeevent", refParameter.getName(), null);

		RefMode mode = this.getRefMode(modeNname);
		list.addAll( mode.getParameters());
		List<RefParameter> listRef;
		// Each parameter's reference list is copied before iteration because the inner loop
		// removes from the live lists of all the mode's parameters.
		for( Parameter param: list ){
			listRef = new ArrayList<RefParameter>();
			listRef.addAll(param.getRefParameterList());
			for( RefParameter paramRefParameter: listRef ){
				if( paramRefParameter.getComment().equals(refParameter.getComment() )){
					for ( Parameter parameter : mode.getParameters())
						parameter.getRefParameterList().remove(paramRefParameter);
					this.propertychangesupport.firePropertyChange("refmodeparameterschangeevents", mode.getName(), mode);
				}
			}
		}

		this.getXmlManager().removeRefRefParameter(refParameter.getComment());
	}

	/**
	 * Every entry with that name is replaced; if none matches, the list is unchanged but the event
	 * still fires.
	 */
	public void saveRefMode(String modename, RefMode refmode){

		// The stored mode of that name is replaced by the given one.
		for( int i = 0; i < this.refModesList.size(); i++ ){
			if(this.refModesList.get(i).getName().equals(modename)){
				this.refModesList.set(i, refmode);
			}
		}
		this.propertychangesupport.firePropertyChange("refmodeparameterschangeevents", modename, refmode);

	}

	public void saveFile(String filename, File file){
		// As with modes, the stored file of that name is replaced; the change reaches the XmlManager
		// template through modifyRefConfigFile.
		for( int i = 0; i < this.filesList.size(); i++ ){
			if( this.filesList.get(i).getName().equals(filename) )
				this.filesList.set(i, file);
		}
		// The template is looked up under the old filename, so a file renamed through the new File
		// object is still found; the event carries the old and new names.
		RefConfigFile refconfigfile = this.getXmlManager().getFile(filename);
		refconfigfile = file.modifyRefConfigFile(refconfigfile);
		this.getXmlManager().modifyTemplate(filename, refconfigfile);
		this.propertychangesupport.firePropertyChange("fileschangeevents", filename, file.getName());
	}

	public void addPropertyChangeListener(PropertyChangeListener listener){
		propertychangesupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener){
		propertychangesupport.removePropertyChangeListener(listener);
	}

	public String getPdscFilePath() { 
		return this.pdscFilePath;
	}

	public void save()
	{
		this.getXmlManager().save();
	}

	public List<RefMode> generateModeConfigFiles(PdscPackages pdscPackages, String projectDirectory)
	{
		ConditionMgr conditionMgr = new ConditionMgr();
		TaxonomyMgr taxonomyManager = new TaxonomyMgr();
		// Built as projectDirectory/CubeMX/ with backslashes turned into slashes, which is the
		// folder openPack later scans.
		String sRelativeRepoName = projectDirectory + java.io.File.separator + "CubeMX" + java.io.File.separator;
		sRelativeRepoName = sRelativeRepoName.replace("\\", "/");
		String packVendor = pdscPackages.getPackVendor(); 
		String packName = pdscPackages.getPackName();
		String packVersion = pdscPackages.getLatestReleaseVersion();
		List<Condition> pdscConditionList = pdscPackages.getConditionList();
		List<Component> pdscComponentList = pdscPackages.getComponentList(true);
		List<Description> pdscTaxonomyDescriptionList = pdscPackages.getTaxonomyDescriptionList();

		conditionMgr.initLists(pdscConditionList);
		taxonomyManager.initLists(pdscTaxonomyDescriptionList);

		// The names follow <vendor>.<name>.<version>_Modes.xml and _Configs.xml, which openPack
		// finds through its "Modes.xml" and "Configs.xml" contains checks.
		String ipModesFileName = packVendor + "." + packName + "." + packVersion + "_Modes.xml";
		String ipConfigsFileName = packVendor + "." + packName + "." + packVersion + "_Configs.xml";


		MxPackages clMxPackages = new MxPackages(packVendor, packName, packVersion, conditionMgr, taxonomyManager, sRelativeRepoName);
		clMxPackages.setIpConfigsFileName(sRelativeRepoName + ipConfigsFileName);
		clMxPackages.setIpModesFileName(sRelativeRepoName + ipModesFileName);
		for(Component component : pdscComponentList)
		{
			clMxPackages.addComponent(component);
		}
		clMxPackages.generateReferenceCondition();



		// The header name has no version part, and every default entry below shares it.
		String fileName = pdscPackages.getPackVendor() + "." + pdscPackages.getPackName() +"_conf.h"; 
		// Each RefConfig gets a default entry named <config>_conf using the default_conf.ftl
		// template, with the condition "all" and marked as added.
		for(RefConfig refConfig : clMxPackages.getRefConfigList())
		{
			RefConfigFile defaultRefConfigFile = new RefConfigFile(refConfig.getName() + "_conf", "default_conf.ftl", fileName, "header", new ArrayList<>());
			defaultRefConfigFile.setAdded(true);
			defaultRefConfigFile.getFile().setCondition("all");

			if (clMxPackages.getRefConfigFileList() != null) {
				clMxPackages.setRefConfigFileList(defaultRefConfigFile);
			};

		}
		// Both files are written before openPack reloads them from projectDirectory, so the
		// returned list reflects the generated XML.
		clMxPackages.generateIpConfigs();
		clMxPackages.generateIpModes();

		this.openPack(projectDirectory);

		return getRefModesList();
	}



	/**
	 * The pack is opened first, so these additions go into the freshly loaded XmlManager state
	 * before save writes it.
	 */
	public void generateModeConfigFiles(List<RefMode> refModesList, List<RefBspComponent> refBspComponentList, String projectDirectory){
		openPack(projectDirectory);
		for(RefMode refMode : refModesList) {
			String refConfigFileName = "";
			// The name follows the same <config>_conf pattern that the default entries use.
			try {
				// The config file name comes from the mode's first config. If that lookup throws,
				// "" is used, never the name of another mode.
				refConfigFileName = refMode.getConfigForMode(0).getName()+"_conf";
			} catch(Exception e) {
				e.printStackTrace();
			}
			for (Parameter parameter : refMode.getParameters()) {
				// Only the first reference parameter of each parameter is written; an empty
				// reference list throws IndexOutOfBoundsException, which nothing here catches.
				this.getXmlManager().addRefParameter(parameter.getRefParameterList().get(0), refConfigFileName);
				this.getXmlManager().addParameter(refMode.getName(), parameter,refConfigFileName);
			}
			for (BspDependency bspDependency : refMode.getBspDepencyList()) {
				this.getXmlManager().addBspDependency(refMode.getName(), bspDependency);
			}
		}
		this.getXmlManager().setRefBspComponentList(refBspComponentList);
		this.getXmlManager().save();		
	}

	public Map<String, List> openProject(String projectDirectory)
	{
		this.openPack(projectDirectory);
		// Returns null when no pdsc path is known; this may be a path kept from an earlier pack.
		if(this.getPdscFilePath() != null )
		{
			xmlManager.setPath(this.getPdscFilePath(), "pdsc");
			for(RefConfig refConfig : this.getXmlManager().getIpconfigmanager().getRefConfigList()) {
				boolean isDefaultConf = false;
				// Scans for an existing <config>_conf entry, and adds the same default entry that
				// generateModeConfigFiles creates when none is found.
				for ( RefConfigFile refConfigFile : this.getXmlManager().getIpconfigmanager().getRefConfigFileList() ) {
					if (refConfigFile.getName().equals(refConfig.getName() + "_conf")) {
						isDefaultConf = true;
					}
				}
				if (!isDefaultConf) {
					String fileName = xmlManager.getPackVendor() + "." + xmlManager.getPackName() + "_conf.h";
					RefConfigFile defaultRefConfigFile = new RefConfigFile(refConfig.getName() + "_conf", "default_conf.ftl", fileName, "header", new ArrayList<>());
					defaultRefConfigFile.setAdded(true);
					defaultRefConfigFile.getFile().setCondition("all");
					this.getXmlManager().getIpconfigmanager().addRefConfigFile(defaultRefConfigFile);
				}

			}
			// Run after loading so parameters read without reference links are matched to the
			// reference parameters by name.
			addRefParameterInParameter();
			Map<String, List> returnMap = new HashMap<String, List>();
			returnMap.put("refModeList", this.refModesList);
			// Callers read the results under the keys refModeList and refBspComponentsList; the
			// mode list is the engine's own list, not a copy.
			returnMap.put("refBspComponentsList", this.getXmlManager().getIpconfigmanager().getRefBspComponentList());
			return returnMap;
		}
		else
			return null;
	}

	/**
	 * For each parameter that has no reference parameters, attaches a copy of the first reference
	 * parameter with the same name, and leaves it empty if none matches.
	 */
	private void addRefParameterInParameter(){
		for( RefMode refMode : this.refModesList ){
			for( Parameter parameter : refMode.getParameters() ){
				if( parameter.getRefParameterList().isEmpty()){

					for( RefParameter refParameter : this.refParametersList){
						if( parameter.getName().equals(refParameter.getName())){
							parameter.addRefParameter(new RefParameter(refParameter));
							break;
						}
					}
				}
			}
		}
	}


}
