/*
 * Connects the third party pack engine to the rest of the application as a plugin. The constructor
 * registers with MxSystem and the shared Engine, then starts an integrity check whose result
 * arrives later as an event. propertyChange reacts to project, pack and integrity events, and sets
 * initValue, which decides how openThirdParty prepares the model the next time the dialog opens.
 * getSpecificTask maps numeric task codes either to the pack request processor or to the dialog
 * flow. The helper managers are created lazily from updater, model and currentMCU, and are dropped
 * when those change. packMap is the shared cache of known packs, keyed by full name.
 */
package com.st.microxplorer.plugins.thirdparty;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Chapter;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Section;
import com.lowagie.text.Table;
import com.st.microxplorer.customgui.STGraphicChart;
import com.st.microxplorer.maingui.MainPanel;
import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcu.Middleware;
import com.st.microxplorer.mcu.Mode;
import com.st.microxplorer.mcu.ThirdPartySw;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.mxsystem.MxSystemChangeEvents;
import com.st.microxplorer.plugin.IPluginMenuBar;
import com.st.microxplorer.plugin.IPluginRibbonBar;
import com.st.microxplorer.plugin.IPluginToolBar;
import com.st.microxplorer.plugin.PluginView;
import com.st.microxplorer.plugins.thirdparty.cli.ThirdPartyCli;
import com.st.microxplorer.plugins.thirdparty.engine.Engine;
import com.st.microxplorer.plugins.thirdparty.engine.EngineStatus;
import com.st.microxplorer.plugins.thirdparty.engine.IntegrityCheckStatus;
import com.st.microxplorer.plugins.thirdparty.engine.IntegrityCheckThread;
import com.st.microxplorer.plugins.thirdparty.engine.PackFailure;
import com.st.microxplorer.plugins.thirdparty.gui.MvcConstants;
import com.st.microxplorer.plugins.thirdparty.gui.view.ThirdPartyDialog;
import com.st.microxplorer.plugins.thirdparty.gui.view.ThirdPartyUI;
import com.st.microxplorer.plugins.thirdparty.model.AbstractModel;
import com.st.microxplorer.plugins.thirdparty.model.ModelPack;
import com.st.microxplorer.plugins.thirdparty.model.ThirdPartyModel;
import com.st.microxplorer.plugins.thirdparty.preferences.PackPreferences;
import com.st.microxplorer.plugins.thirdparty.util.EngineException;
import com.st.microxplorer.plugins.thirdparty.util.MigrationVersion;
import com.st.microxplorer.plugins.thirdparty.util.SwPackException;
import com.st.microxplorer.plugins.thirdparty.xml.SoftwarePackStatus;
import com.st.microxplorer.plugins.thirdparty.xml.XmlPack;
import com.st.microxplorer.plugins.thirdparty.xml.XmlThirdPartyPack;
import com.st.microxplorer.stobjects.STCursor;
import com.st.microxplorer.util.GuiChangeEvents;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTabbedPane;

import org.apache.log4j.Logger;

/**
 * This class manages the interaction between third party pack engine and the rest of Micro Xplorer
 */
public class ThirdParty extends PluginView implements PropertyChangeListener , MxSystemChangeEvents , GuiChangeEvents {


  private static final Logger LOGGER = Logger.getLogger(ThirdParty.class);

  private static final boolean DEBUG_ACTION_ENABLED = false;

  /**
   * Action command that testTPCheckListener compares against; only this exact string starts an
   * integrity check.
   */
  private static final String ITEM_MENU_TEST_INTEGRITY = "Check integrity ...";
  // Exception
  private static final String EXCEPTION_CAUGHT = "Exception caught";

  /**
   * One engine instance shared by every ThirdParty object and returned by getEngine.
   */
  private static final Engine ENGINE = Engine.getInstance();
    
  
  // packs known by the engine, keyed by full name
  private Map<String, XmlPack> packMap = new HashMap<>();	  

  /**
   * Looked up by name in checkUpdater and stays null until the main frame and main panel exist;
   * the helper getters fall back to empty implementations while it is null.
   */
  private PluginView updater = null;
  
  /**
   * Built on the first showDialog call and reused by every later call.
   */
  private ThirdPartyDialog dialog;
  /**
   * Either supplied through setModel or created by checkModel when still null.
   */
  private AbstractModel model ;
  /**
   * The four helper fields are built on demand by their getters and set back to null by the reset
   * methods, so the next use rebuilds them from the current MCU, updater and model.
   */
  private ThirdPartyPackRequestProcessorInterface thirdPartyPackRequestProcessor;
  private ThirdPartyIpManagerInterface thirdPartyIpManager;
  private ThirdPartyDownloadManagerInterface thirdPartyDownloadManager;
  private ThirdPartyMcuManagerInterface thirdPartyMcuManager;
  /**
   * Selects whether packs are fetched for the current MCU only or for all packs (updatePackMap,
   * endPopulateThread); it is also passed to addSoftwarePack. Changing it does not rebuild packMap
   * until updatePackMap runs again.
   */
  private boolean mcuFiltering = true;
  /**
   * Set by processThirdParty while it fires its add and remove events, so that propertyChange
   * ignores every event during that window, its own events included.
   */
  private boolean ipSetOnProgress = false;
  /**
   * Replaced by checkPlugin whenever MxSystem reports a different MCU object, and by importConfig.
   */
  private Mcu currentMCU = null;
  private final MxSystem mxSystem ;
  // this value decides which init value to call on Open
  private String initValue = "";
  /**
   * Shared preferences instance: it is read when filtering restored IPs and written by
   * savePackPreferences.
   */
  final PackPreferences packPreferences;
  // Listener of test for Third Party check integrity
  private ActionListener testTPCheckListener = new ActionListener() {
    /**
     * @param clActionEvent the actionEvent to process
     */
    @Override
    public void actionPerformed(ActionEvent clActionEvent) {
      String src = clActionEvent.getActionCommand();
      if(src.equals(ITEM_MENU_TEST_INTEGRITY)) {
        try {
          checkIntegrity();
        } catch (Exception ex) {
          LOGGER.error("check integrity failure " + ex.getMessage());
          LOGGER.error(ex.getStackTrace());
        }
      }
    }
  };

  /**
   * Constructor
   */
  public ThirdParty(){
    // The listeners are registered before the integrity check starts, so the endCheckIntegrityThread
    // event that the check fires through the engine is not lost.
    mxSystem = MxSystem.getMxSystem();
    mxSystem.addPropertyChangeListener(this);

    packPreferences = PackPreferences.getInstance();

    ENGINE.addPropertyChangeListener(this);

    // Starts a background thread and returns at once; the outcome is handled in propertyChange
    // under endCheckIntegrityThread.
    checkIntegrity();
  } // ThirdParty(...)

  /**
   * set the {@link com.st.microxplorer.plugins.thirdparty.model.ThirdPartyModel}
   * @param model the instance of {@link com.st.microxplorer.plugins.thirdparty.model.ThirdPartyModel}
   */
  public void setModel(AbstractModel model) {
    // Registers no observer; only a model created by checkModel gets the CLI observer attached.
    this.model = model;
  }

  /**
   * Returns the cached processor. While updater or model is missing, it returns the shared empty
   * instance without caching it, so a later call builds the real processor once both exist.
   */
  private ThirdPartyPackRequestProcessorInterface getThirdPartyPackRequestProcessor() {
	  if (thirdPartyPackRequestProcessor == null) {
		  if ((updater != null) && (model != null)) {
			  thirdPartyPackRequestProcessor = new ThirdPartyPackRequestProcessor(updater, model);
		  } else {
			  LOGGER.warn("Use empty pack request processor");
			  return EmptyThirdPartyPackRequestProcessor.getInstance();
		  }
	  }
	  return thirdPartyPackRequestProcessor;
  }

  private void resetThirdPartyPackRequestProcessor() {
	  thirdPartyPackRequestProcessor = null;
  }

  /**
   * Same lazy pattern as the processor getter, but it needs the MCU, the updater and the model all
   * present before it builds and caches a real manager.
   */
  private ThirdPartyIpManagerInterface getThirdPartyIpManager() {
	  if (thirdPartyIpManager == null) {
		  if ((currentMCU != null) && (updater != null) && (model != null)) {
			  thirdPartyIpManager = new ThirdPartyIpManager(currentMCU, updater, model);
		  } else {
			  LOGGER.warn("Use empty third party IP manager");
			  return EmptyThirdPartyIpManager.getInstance();
		  }
	  }
	  return thirdPartyIpManager;
  }

  private void resetThirdPartyIpManager() {
	  thirdPartyIpManager = null;
  }

  /**
   * Only the updater is needed. Until it is found, the empty download manager is returned
   * uncached.
   */
  private ThirdPartyDownloadManagerInterface getThirdPartyDownloadManager() {
	  if (thirdPartyDownloadManager == null) {
		  if (updater != null) {
			  thirdPartyDownloadManager = new ThirdPartyDownloadManager(updater);
		  } else {
			  LOGGER.warn("Use empty third party download manager");
			  return EmptyThirdPartyDownloadManager.getInstance();
		  }
	  }
	  return thirdPartyDownloadManager;
  }

  private void resetThirdPartyDownloadManager() {
	  thirdPartyDownloadManager = null;
  }

  /**
   * Needs only currentMCU. Semaphore calls made before an MCU is known go to the shared empty
   * manager.
   */
  private ThirdPartyMcuManagerInterface getThirdPartyMcuManager() {
	  if (thirdPartyMcuManager == null) {
		  if (currentMCU != null) {
			  thirdPartyMcuManager = new ThirdPartyMcuManager(currentMCU);
		  } else {
			  LOGGER.warn("Use empty third party MCU manager");
			  return EmptyThirdPartyMcuManager.getInstance();
		  }
	  }
	  return thirdPartyMcuManager;
  }

  private void resetThirdPartyMcuManager() {
	  thirdPartyMcuManager = null;
  }

  /**
   * Set database path
   *
   * @param dbPath path to database
   */
  public void setDbPath(String dbPath) {
    // Delegates to the shared engine, so the path applies to every ThirdParty instance.
    ENGINE.setDbPath(dbPath);
  }

  /**
   * Set {@link Engine} on or off for MCU filtering.
   *
   * @param mcuFiltering true:  the engine will build the database with filtering by MCU.
   *                     false: the engine will build the database without any filtering.
   */
  public void setMcuFiltering(boolean mcuFiltering) {
    this.mcuFiltering = mcuFiltering;
  }

  /**
   * Get instance of engine
   *
   * @return engine
   */
  static public Engine getEngine() {
    return ENGINE;
  }

  @Override
  public Component getUI() {
    // No embedded view is supplied; the plugin's UI is the dialog opened through tasks 2 and 11.
    return null;
  }



  @Override
  public boolean isVisible() {
    return true;
  }

  @Override
  public boolean isBusy() {
    return false;
  }

  @Override
  public String getBusyText() {
    return "";
  }



  @Override
  public void addToRibbonBar(IPluginRibbonBar pluginRibbonBar) {
    
  }

  @Override
  public void UpdateRibbonBar(String newCurrentRibbonLocation, String newMcuButtonLbl, String newProjectButtonLbl, String newConfigurationButtonLbl) {}

  @Override
  public String getPathName() {
    return "";
  }

  @Override
  public String getViewName() {
    return "ThirdParty(TEMP)";
  }

  @Override
  public void resize() {
    
  }

  /**
   * Adds one chapter numbered chapterNb + 1 and returns that number, for example 3 in gives
   * chapter 4 and returns 4. If newPage throws before the increment, the original number is
   * returned.
   */
  @Override
  public int generatePdfReport(Document document, int chapterNb) {
    String msg;
    try {
      // add a new Page
      document.newPage();
      // add a Title for the selection if required
      Paragraph reportTitle = new Paragraph("Software Pack Report", FontFactory.getFont("Helvetica", 18, Font.BOLDITALIC, STGraphicChart.LightBlue.getColor()));
      // add the title and the line
      chapterNb = chapterNb + 1;
      Chapter chapter = new Chapter(reportTitle, chapterNb);
      // Limits the numbering shown in this chapter's titles to one level.
      chapter.setNumberDepth(1);
      if (model != null) {
        List<ModelPack> cmps = model.getSelectedPacks();
        // With no selected packs, the chapter is still added, holding only its title.
        if (!cmps.isEmpty()) {
          // add the Selection part
          Section selectedSection = chapter.addSection("Software component selected");
          msg = "Software Pack selected";
          selectedSection.setTitle(new Paragraph(msg, FontFactory.getFont("Helvetica", 10)));
          // add a Table
          addPdfReportChapter(cmps,selectedSection);
        }
      }
      // add the new chapter
      document.add(chapter);
    } catch (Exception ex) {
      LOGGER.fatal(EXCEPTION_CAUGHT, ex);
    }
    return  chapterNb;
  }

  @Override
  public boolean generateTextReport(PrintWriter out) {
    // Writes nothing to the text report and reports success.
    return true;
  }

  @Override
  public void skipToError(String error) {
    
  }

  @Override
  public void addToToolBar(IPluginToolBar toolbar) {
    
  }

  @Override
  public void addToMenuBar(IPluginMenuBar mnuBar) {

  }

  @Override
  public void importConfig(String configurationPath) {
    // Attach Third Party to newly loaded MCU
    currentMCU = MxSystem.getMxMcu();
    // Announces every third party IP of the loaded MCU in one EventMcuAddThirdParty event whose
    // new value is the name list; the old value is a placeholder string. Nothing is fired for an
    // MCU without third party IPs.
    List<String> thirdPartyList = currentMCU.getAllThirdPartyIp();
    if (!thirdPartyList.isEmpty()) {
      MxSystem.getMxSystem().firePropertyChange("EventMcuAddThirdParty","don't care",thirdPartyList );
    }
  }

  @Override
  public void exit() {
    // Saves preferences on exit so the IPs in use and the pack lists persist.
    savePackPreferences();
  }

  @Override
  public void addToOutputTab(JTabbedPane tabPanel) {

  }

  @Override
  public String getName() {
    return "ThirdParty";
  }

  @Override
  public Object getSpecificTask(int typeTask, Object paramTask) {
    // Stays SUCCESS. Tasks that break out of the switch return this enum, while unsupported codes
    // return its code field instead.
    EngineStatus retStatus = EngineStatus.SUCCESS;
    boolean forcedRemove  = false;

    LOGGER.debug( "Requested task: " + typeTask );

    // Check if we can continue execution
    checkPlugin();
    switch(typeTask) {
      case 0:
    	// Task 0 adds packs. packMap is passed so the processor works on the plugin's shared
    	// cache.
    	return getThirdPartyPackRequestProcessor().addSoftwarePack(paramTask,mcuFiltering,packMap);

      case 1:
        // Tasks 1 and 7 both remove packs; only task 7 sets the forced flag.
        forcedRemove = false;
        return getThirdPartyPackRequestProcessor().removeSoftwarePack(paramTask,forcedRemove,packMap);

      // open the third party dialog and apply the user's choices
      case 2:
      // Tasks 2 and 11 run the same dialog flow. The wait cursor is used only outside Eclipse. The
      // choices are applied only when the model reports the dialog was confirmed, but preferences
      // are saved in either case.
      case 11:
  	    if (!MainPanel.IsUsedInEclipse()) {
  		STCursor.startWaitCursor(MicroXplorer.getIMainFrame().getRootFrame());
  	    }
  	    LOGGER.debug("before openThirdParty: " + typeTask);
        openThirdParty();
        if (model.isOnOk()) {
          LOGGER.debug("before processThirdParty");
          processThirdParty();
        }
        LOGGER.debug("before saveThirdPartyPreference");
        savePackPreferences();
  	    if (!MainPanel.IsUsedInEclipse()) {
  		STCursor.stopWaitCursor(MicroXplorer.getIMainFrame().getRootFrame());
  	    }
  		break;
        
      // Codes 3, 5, 6, 8, 9 and 10 forward paramTask to the processor and return its result
      // unchanged; code 4 has no case and falls to default.
      case 3:
        return getThirdPartyPackRequestProcessor().populateSwPack(paramTask);
        
      case 5:
        return getThirdPartyPackRequestProcessor().getListOfPackNotPopulated();

      case 6:
        return getThirdPartyPackRequestProcessor().checkPackInUse(paramTask);

      case 7:
        forcedRemove = true;
        return getThirdPartyPackRequestProcessor().removeSoftwarePack(paramTask,forcedRemove,packMap);

      case 8:
        return getThirdPartyPackRequestProcessor().setLabelMadeForStm32(paramTask);
        
      case 9:
        return getThirdPartyPackRequestProcessor().removeLabelMadeForStm32(paramTask);
        
      case 10:
    	 return getThirdPartyPackRequestProcessor().getAllSoftwarePackWithNewItems(paramTask);

      // run the integrity check again
      case 12:
        // Task 12 only starts a new check thread; its results are processed later through the
        // endCheckIntegrityThread event.
        checkIntegrity();
        break;
      
      // apply the pending pack changes to the MCU
      case 13:
        // Task 13 applies pending pack changes without showing the dialog, then saves preferences.
        processThirdParty();
        savePackPreferences();
        break;
        
      // refresh the pack control flags
      case 14:
        // Task 14 re-queries the updater for compatibility flags and refreshes the model, but only
        // when packs are known.
        if (!packMap.isEmpty() ) {
	  updatePackControlFlag();
	  model.refresh(MvcConstants.MODEL_HAS_BEEN_UPDATED_CTE);
	}
        break;
        
      default:
        LOGGER.warn( "Unsupported task request: " + typeTask );
        return retStatus.code;
    }
    return retStatus;
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    // Prefixes the identity hash so that log lines from different plugin instances can be told
    // apart.
    LOGGER.debug(Integer.toHexString(System.identityHashCode(this)) + ":" + event.getPropertyName());
    if (!ipSetOnProgress) {
      Object oldObj = event.getOldValue();
      Object newObj = event.getNewValue();
      // Check if we can continue execution
      checkPlugin();
      // Only events sourced from MxSystem, an Mcu or the Engine are handled; other sources are
      // ignored, although checkPlugin has already run.
      if (event.getSource() instanceof MxSystem || event.getSource() instanceof Mcu || event.getSource() instanceof Engine) {
        String propertyName = event.getPropertyName();
        switch (propertyName) {
          // A new project is being started
          case "EventMxSystemStartNewProject":
            // init
            initValue = "ThirdPartyPluginInitModel";
            // Preferences are saved while the old managers still exist, then semaphores are set
            // before all helpers are dropped so that the new project rebuilds them.
            savePackPreferences();
  	    getThirdPartyMcuManager().setSemaphores();
            resetThirdPartyIpManager();
    	    resetThirdPartyPackRequestProcessor();
    	    resetThirdPartyDownloadManager();
    	    resetThirdPartyMcuManager();
            break;
          case "EventMxSystemLoadProjectMissedPack":
	    // The list of missing pack names travels in the event's old value.
	    List<String> packMissing = (List<String>) oldObj;
	    getThirdPartyDownloadManager().loadMissings(packMissing);
	    getThirdPartyMcuManager().setSemaphores();
	    break;
          case "EventMxSystemChangeProject":
    	    resetThirdPartyIpManager();
    	    resetThirdPartyPackRequestProcessor();
    	    resetThirdPartyDownloadManager();
            // checkModel returns false when it has just created a model, so only an existing model
            // is reset.
            if ( checkModel()) {
              model.reset();
            }

            // Reloads packMap from the engine for the new project before the model receives the
            // pack list.
            updatePackMap();

            if (!packMap.isEmpty() ) {
            	// propagate list of all SW packs
            	updatePackControlFlag();
            	model.setSwPacks(packMap);
            }

            // Preference IPs are narrowed to those still listed in preferences and not already on
            // the MCU; restore returns the IPs it actually added.
            List<ThirdPartySw> ips = packPreferences.loadIps();
            List<ThirdPartySw> keepIps = filterThirdPartyPreference(currentMCU, ips);
            List<ThirdPartySw> newIps = new ArrayList<>();
            List<String> newThirdPartyNames = new ArrayList<>();

            if(!keepIps.isEmpty()){
              newIps = getThirdPartyIpManager().restore(keepIps);
            }

            // The count picks the refresh message. With more than zero packs,
            // IOC_HAS_BEEN_LOADED_CTE is sent. With zero packs but a non-empty packMap, only
            // NEW_PROJECT_CTE is sent; with zero packs and an empty packMap, NEW_PROJECT_CTE and
            // then NO_CMSIS_PACK_AVAILABLE_CTE are sent.
            int nbOfSwPack = getThirdPartyIpManager().updateModelDuringProjectLoad();

            // With no pack loaded and no pack known, both NEW_PROJECT_CTE and
            // NO_CMSIS_PACK_AVAILABLE_CTE are sent.
            if (nbOfSwPack > 0)
              model.refresh(MvcConstants.IOC_HAS_BEEN_LOADED_CTE);
            else
              if (!packMap.isEmpty() ) {
        	      model.refresh(MvcConstants.NEW_PROJECT_CTE);
              }
              else {
                  model.refresh(MvcConstants.NEW_PROJECT_CTE);
                  model.refresh(MvcConstants.NO_CMSIS_PACK_AVAILABLE_CTE);
              }


            // For each restored IP, every mode that is not a father mode has disableAll called on
            // its parent mode, and the IP's name is collected for the add event.
            for (ThirdPartySw ip:newIps){
              // Disable all modes
              List<Mode> modes = ip.getAllModesSet();
              for(Mode mode:modes){
                if(!mode.isFatherMode()) {
                  Mode parentMode = mode.getParentMode();
                  parentMode.disableAll();
                }
              }
              newThirdPartyNames.add(ip.getName());
            }



            if((!newIps.isEmpty())){
              // One EventMcuAddThirdParty event carries the names of all restored IPs.
              MxSystem.getMxSystem().firePropertyChange("EventMcuAddThirdParty","don't care",newThirdPartyNames);
            }

            logSwPackList();

            // Semaphores are cleared and then set again, but only when an MCU is known.
            if (currentMCU != null){
               getThirdPartyMcuManager().resetSemaphores();
               getThirdPartyMcuManager().setSemaphores();
            }

            // After a project change, the next open only shows the dialog.
            initValue = "ThirdPartyPluginOpentModel";
            break;

          case "EventMxSystemLoadCmsisPack":
        	  // Migration state is cleared on every load. It is rebuilt only when the old value
        	  // carries a non-empty pack list; a null or empty list leaves it cleared and the
        	  // model untouched.
        	  List<String> packs = (List<String>) oldObj;
        	  Migration.reset();
        	  if(packs != null && !packs.isEmpty()) {
        		  updateMigrationInfo(packs);
        	  }
        	  break;

          case "EventMxSystemCloseProject":
            // Nothing is reset when no model was ever created; otherwise semaphores are cleared
            // before the MCU manager is dropped.
            if (model != null) {
              model.reset();
	      getThirdPartyMcuManager().resetSemaphores();
	      resetThirdPartyIpManager();
	      resetThirdPartyPackRequestProcessor();
	      resetThirdPartyMcuManager();
	      resetThirdPartyDownloadManager();
            }
            break;

          case "endPopulateThread":
            // MODEL_HAS_BEEN_UPDATED_CTE is the refresh for an updated pack; it becomes
            // PACK_ADDED_CTE when the populated pack is new to packMap.
            int message = MvcConstants.MODEL_HAS_BEEN_UPDATED_CTE;
            // The populated pack name is the new value. Its full name decides the outcome: a name
            // not in packMap gets compatibility flags, is added to the model and the map, and
            // sends PACK_ADDED_CTE; a known name only updates the model and sends
            // MODEL_HAS_BEEN_UPDATED_CTE.
            if (model != null) {
            	String newPack = (String) newObj;

            	if (newPack != null && !newPack.isEmpty()) {

            		try {
						XmlThirdPartyPack swPack;
						if (mcuFiltering) {
						  swPack = ENGINE.getThirdPartyPack(MxSystem.getMxMcu(), newPack);
						} else {
						  swPack = ENGINE.getThirdPartyPack(newPack);
						}

						String packId = swPack.getFullName();
						if (!packMap.containsKey(packId)) {
							// new pack - add to list
							message = MvcConstants.PACK_ADDED_CTE;
							updatePackControlFlag(swPack);
							model.addSwPack(swPack);
							packMap.put(packId, swPack);
						}
						else {
							model.updateSwPack(swPack);
						}
					} catch (EngineException|SwPackException e) {
					    LOGGER.error("Engine buildDependencyDb : invalid pack or unsuported pack " + newPack);
					}
            	}
	            model.refresh(message);
	            // With a model, the next open just shows the dialog; without one, it builds the
	            // model first.
	            initValue = "ThirdPartyPluginOpentModel";
	            } else {
            	initValue = "ThirdPartyPluginInitModel";
            }
            logSwPackList();
            break;

          case "endCheckIntegrityThread":
            // Each element is itself a list holding an IntegrityCheckStatus at index 0 and a pack
            // name at index 1, as read by checkIntegrityProcess.
            List<Object> checkFailedList = (List<Object>) newObj;
            
            EngineStatus ret = EngineStatus.SUCCESS;
            // An empty failure list changes nothing, not even initValue.
            if(!checkFailedList.isEmpty()) {
              List<PackFailure> failures = checkIntegrityProcess(checkFailedList);
              // dispose previous database
              ENGINE.close();
              for (PackFailure failure : failures) {
                LOGGER.error(String.format("Integrity check failed: pack='%s' / reason: %s", failure.pack, failure.reason));
              }

              // With a model present, the next open rebuilds the model's pack list from a fresh
              // packMap; without a model, it builds the model from scratch.
              if (model != null) {

                if(ret == EngineStatus.SUCCESS){
                  initValue = "ThirdPartyPluginOpenAndRefreshModel";
                }
                else{
                  initValue = "ThirdPartyPluginOpentModel";
                }
              } else {
                initValue = "ThirdPartyPluginInitModel";
              }
            }
            break;

          default:
            break;
        }
      }
    }
  } // propertyChange(...)

  /**
   * update all Third Pack on MigrationInfo
   * @param packs names of the packs to check for migration
   */
  private void updateMigrationInfo(List<String> packs) {
	  // A pack gets migrable versions in the map only when Migration.build succeeds and the pack
	  // is migrable. Every pack's IP flag is set from isMigrable whatever build returned, and
	  // names with no IP on the MCU are only logged. The model receives the map even when it is
	  // empty.
	  Map<String,List<MigrationVersion>> packsMigrations = new HashMap<>();
	  for(String pack : packs) {
		  if(Migration.build(pack,currentMCU,ENGINE) && Migration.isMigrable(pack)) {
			  packsMigrations.put(pack,Migration.getMigrableVersion(pack));
		  }
		  ThirdPartySw sw = (ThirdPartySw)currentMCU.getIP(pack);		 
		  if(sw != null)
			  sw.setIsMigrable(Migration.isMigrable(pack));
		  else
			  LOGGER.error("Invalid CMSIS Pack name : " + pack);
	  }
	  model.setMigrationInfo(packsMigrations);
  }
  /**
   * update current packMap from packs in repository
   */
  private void updatePackMap() {
		// packList stays null when the engine throws, which keeps the previous packMap. Otherwise
		// the map is cleared and refilled, and packs sharing a full name keep the last one listed.
		List<XmlPack> packList = null;

		if (mcuFiltering) {
			try {
				packList = ENGINE.getPacksForMcu(MxSystem.getMxMcu());

			} catch (EngineException e) {
				LOGGER.error(e.getMessage());
			}
		} else {
			packList = ENGINE.getPacks();
		}

		if (packList != null) {
			packMap.clear();
			for (XmlPack pack : packList) {
				packMap.put(pack.getFullName(), pack);
			}
		}
  }

  /**
   * Brings the plugin's cached state in line with the application before any task or event is
   * handled.
   */
  private void checkPlugin() {
    // check Updater
    checkUpdater();

    // check MCU: a new or loaded project may bring another MCU, and the managers bound to the
    // previous one are dropped
    Mcu mcu = MxSystem.getMxMcu();
    // Compares by identity; a null MCU keeps the previous one and its managers.
    if (mcu != null && mcu != currentMCU) {
      currentMCU = mcu;
      resetThirdPartyIpManager();
      resetThirdPartyMcuManager();
    }

    // check Model
    checkModel();
  }

  /**
   * Returns false only when the model had to be created here, with the shared preferences and a
   * CLI observer attached.
   */
  private boolean checkModel() {
    boolean result = true;
    // check Model
    if (model == null) {
      setModel( new ThirdPartyModel(packPreferences) );
      model.addObserver(new ThirdPartyCli(model));
      result = false;
    }
    return result;
  }

  /**
   * show the GUI
   */
  private void showDialog() {
    // The UI observer is registered only when the dialog is first built.
    if (dialog==null) {
      ThirdPartyUI ui = new ThirdPartyUI(model);
      model.addObserver(ui); // UI will update the Model => therefore the controller
      dialog = new ThirdPartyDialog(MicroXplorer.getMainFrame(), ui);
    }  
    dialog.show();
  }

  // private methods
  private void checkIntegrity() {
    // Each call starts a separate thread, so repeated calls can run checks in parallel.
    IntegrityCheckThread integrityCkeck = new IntegrityCheckThread(ENGINE);
    integrityCkeck.start();
  }


  /**
   * add the table to the chapter
   * @param cmps the selected packs
   * @param section the section to update
   */
  private void addPdfReportChapter(List<ModelPack> cmps,Section section) {

    try {
      Table selectionTable;
      // Four columns match the four cells added per row: one header row, then one row per selected
      // pack, filled left to right.
      selectionTable = new Table(4, cmps.size());
      selectionTable.setBorderColor(STGraphicChart.Black.getColor());
      selectionTable.setPadding(1);
      selectionTable.setSpacing(0);
      selectionTable.setBorderWidth(1);
      // add the column title
      selectionTable.addCell(" Vendor");
      selectionTable.addCell(" Name");
      selectionTable.addCell(" Version");
      selectionTable.addCell(" Component");

      for( ModelPack cmp : cmps) {
    	// Each cell value is prefixed with a space, like the header cells.
    	selectionTable.addCell(" "+cmp.getVendor());
    	selectionTable.addCell(" "+cmp.getName());
    	selectionTable.addCell(" "+cmp.getVersion());
    	selectionTable.addCell(" "+cmp.getReport());
      }
      section.add(selectionTable);
    }
    catch(BadElementException e) {
      LOGGER.fatal(EXCEPTION_CAUGHT, e);
    }    
  } // addPdfReportChapter(...)

  /**
   * Logs vendor, name and version for every pack in packMap at info level.
   */
  private void logSwPackList() {

	  for (XmlPack swPack : packMap.values() ) {
		  LOGGER.info("CMSIS Pack Vendor :" + swPack.getVendor() + " " + swPack.getName() + " " + swPack.getVersion());
	  }
  }

  /**
   * Sorts each failure into a work list by status, then applies the lists in a fixed order: add,
   * forced remove, populate, unpopulate, integrated add. The PackFailure results of every step are
   * collected and returned.
   */
  private List<PackFailure> checkIntegrityProcess(List<Object> checkFailedList) {
	  List<PackFailure> failures = new ArrayList<>();
	  List<String> swPackToBeAdded = new ArrayList<>();
	  List<String> swPackToBePopulated = new ArrayList<>();
	  List<String> swPackToBeUnPopulated = new ArrayList<>();
	  List<String> swPackToBeRemoved = new ArrayList<>();
	  List<String> intPackToBeAdded   = new ArrayList<>();

	  if(!checkFailedList.isEmpty()) {
	    // Check updater
	    checkUpdater();
	    // Without the updater, one failure covering all entries is returned and nothing is
	    // applied.
	    if(updater == null) {
	    	failures.add(PackFailure.create(checkFailedList.toString(), EngineStatus.MISSING_UPDATER));
	    	return failures;
	    }

	    // The updater's task 23 result is used as the repository path for building the install
	    // path of packs to be added.
	    String repositoryPath = (String)updater.getSpecificTask(23, null);
	    LOGGER.debug("Processing integrity issues. (" + checkFailedList.size() + ")");
	    for (Object failingPackInfo : checkFailedList) {
		    List<Object> failure = (List<Object>) failingPackInfo;
		    IntegrityCheckStatus errorCode = (IntegrityCheckStatus) failure.get(0);
		    String packName = (String) failure.get(1);

		    switch (errorCode) {

	        // Pack installed in repository but not yet added to third party.
		    case THIRDPARTY_PACK_NOT_IN_DATABASE:
			    LOGGER.debug("Pack is installed in repository but not known in thirdparty db: " + packName);
			    String fullPath = Engine.buildTpInstallPath(repositoryPath, packName);
			    // Packs to add are queued by install path; every other list holds pack names.
			    swPackToBeAdded.add(fullPath);
			    break;

		    case THIRDPARTY_PACK_NOT_POPULATED:
			    LOGGER.debug("Pack is installed in repository but not populated: " + packName);
			    swPackToBePopulated.add(packName);
			    break;

		    case THIRDPARTY_PACK_NOT_INSTALLED:
			    LOGGER.debug("Pack is populated in third party db but not installed in repository: " + packName);
			    swPackToBeUnPopulated.add(packName);
			    break;

		    case THIRDPARTY_PACK_NOT_IN_UPDATER_DATABASE:
			    LOGGER.debug("Pack is in third party database but not not known by updater: " + packName);
			    swPackToBeRemoved.add(packName);
			    break;

		    case INTEGRATED_PACK_NOT_IN_DATABASE:
		    	LOGGER.debug("Integrated pack is not present in thirdParty DB: "+packName);
		    	intPackToBeAdded.add(packName);
		    	break;
		    	
		    case INTEGRATED_PACK_NOT_IN_MCU_PACKS_FOLDER:
		    	LOGGER.debug("Integrated pack is not present in mcu DB: " + packName);
		    	// An integrated pack missing from the MCU packs folder is queued for forced
		    	// removal, like a pack the updater does not know.
		    	swPackToBeRemoved.add(packName);
		    	break;
		    	
		    default:
			    LOGGER.debug("Integrity issue unexpected error.");
			    break;
		    }
	    }
	  }
	  else {
	    LOGGER.debug("No integrity issues found.");
	  }


	  if (!swPackToBeAdded.isEmpty()) {
		  failures.addAll(getThirdPartyPackRequestProcessor().addSoftwarePack(swPackToBeAdded,mcuFiltering,packMap));
	  }

	  if (!swPackToBeRemoved.isEmpty()) {
		failures.addAll(getThirdPartyPackRequestProcessor().removeSoftwarePack(swPackToBeRemoved, true,packMap));
	  }

	  // The populated state is set only when every listed pack has its CubeMX files, either
	  // present or copied; otherwise a single failure covers the whole list and no pack is marked
	  // downloaded.
	  if (!swPackToBePopulated.isEmpty()) {
	    // Check for CubeMx files
	    EngineStatus ret = copyCubeMXFiles(swPackToBePopulated);
	    if (ret == EngineStatus.SUCCESS) {
	    	failures.addAll(getThirdPartyPackRequestProcessor().setPopulateState(swPackToBePopulated, SoftwarePackStatus.DOWNLOADED));
	    }
	    else {
	    	failures.add(PackFailure.create(swPackToBePopulated.toString(), EngineStatus.INTEGRITY_SET_DOWNLOAD_FAILED));
	    }
	  }

	  if (!swPackToBeUnPopulated.isEmpty()) {
		  failures.addAll(getThirdPartyPackRequestProcessor().setPopulateState(swPackToBeUnPopulated, SoftwarePackStatus.NOT_DOWNLOADED));
	  }
	  
	  if(!intPackToBeAdded.isEmpty()) {
		  failures.addAll(getThirdPartyPackRequestProcessor().addIntegratedSoftwarePack(intPackToBeAdded, packMap));
	  }

	  LOGGER.debug("Integrity check process finished with " + failures.size() + " failures");
	  return failures;
  }

  /**
   * Compute all pack in installation directory to check if .cubeMX directory exist then copy files
   *
   * @param swPacks list of pack names
   * @return status of operation (SUCCESS or ERROR)
   */
  private EngineStatus copyCubeMXFiles(List<String> swPacks){
    // Stops at the first pack whose copy fails. For [A, B, C] with B failing, the result is ERROR,
    // C is never checked, and any copy made for A is kept.
    boolean res;
    EngineStatus result = EngineStatus.SUCCESS;
    for(String swPack:swPacks){
      res = ENGINE.checkCubeMxFilesPresence(swPack);
      if(!res){
        res = ENGINE.copyCubeMxFiles(swPack);
        if(!res){
          result = EngineStatus.ERROR;
          break;
        }
      }
    }
    return  result;
  }

  private void checkUpdater(){
    // While the updater is missing, the lookup is retried on every call and the error is logged
    // each time.
    if( updater == null ) {
        if( MicroXplorer.getIMainFrame() != null && MicroXplorer.getIMainFrame().getMainPanel() != null ) {
          updater = MicroXplorer.getIMainFrame().getMainPanel().getPlugin("Updater");
        }
        if( updater == null ) {
            LOGGER.error("Updater not available");
        }
    }
  }
  
  private void openThirdParty() {
    // The updater is dereferenced directly, so checkPlugin must have found it before this runs;
    // the task result is discarded here.
    updater.getSpecificTask(23, null);
    LOGGER.debug(initValue);
    // Every named branch clears initValue, so later opens take the default branch until an event
    // sets a new value.
    switch (initValue) {
      case "ThirdPartyPluginInitModel":
    LOGGER.debug("HERE");
        checkModel();

        updatePackMap();

        // Compatibility flags are refreshed before the whole map is handed to the model.
        if (!packMap.isEmpty() ) {
		updatePackControlFlag();
        	model.setSwPacks(packMap);
        	model.refresh(MvcConstants.MODEL_HAS_BEEN_UPDATED_CTE);
        } else {
        	model.refresh(MvcConstants.NO_CMSIS_PACK_AVAILABLE_CTE);
        }
        showDialog(); 
        initValue = "";
        logSwPackList();
        break;
        
      case "ThirdPartyPluginOpentModel":
    LOGGER.debug("here also");
        showDialog();
        initValue = "";
    LOGGER.debug("there");
        break;
        
      case "ThirdPartyPluginOpenAndRefreshModel":
    LOGGER.debug("here also after a checkIntegrity");
        updatePackMap();
        if (!packMap.isEmpty() ) {
			// The model is emptied and then refilled pack by pack from the freshly loaded packMap.
			model.clearModel();
			for (XmlPack sw : packMap.values()) {
			  model.addSwPack(sw);
			}
		model.refresh(MvcConstants.MODEL_HAS_BEEN_UPDATED_CTE);
		} else {
			model.refresh(MvcConstants.NO_CMSIS_PACK_AVAILABLE_CTE);
		}
        showDialog();
        initValue = "";
    LOGGER.debug("there");
        break;

      default:
        // Without a model there is nothing to show, so the call does nothing.
        if(model != null) {
          showDialog();
        }
        break;
    } // switch
  } // openThirdParty()


  /**
   * Update the compatibility flags of all third party packs in the pack map.
   */
  private void updatePackControlFlag() {
	  // Only third party packs are updated; other XmlPack kinds in the map are skipped.
	  for (XmlPack sw : packMap.values()) {
		  if (sw instanceof XmlThirdPartyPack) {
			  updatePackControlFlag((XmlThirdPartyPack) sw);
		  }
	  }	
  }

  private void updatePackControlFlag(XmlThirdPartyPack tp) {
	  String packName = tp.getFullName();
	  // The updater's task 38, given the pack's full name, returns a list. Compatibility is stored
	  // only when the first element is an Integer other than 2; null, empty or non-Integer results
	  // leave the pack unchanged.
	  List<Object> retList = (List<Object>)updater.getSpecificTask(38, packName);
	  if (retList != null && !retList.isEmpty() && retList.get(0) instanceof Integer) {
		  int retCode = (int) retList.get(0);
		  if (retCode != 2) {
			  LOGGER.debug(packName + ": " + retList.toString());
			  tp.setCompatibility(retList);
		  }
	  }	  
  }

  private void processThirdParty() {
    // Migration is handled first: packs marked for removal are removed and announced, and packs
    // marked for addition have their migration info rebuilt. Modified packs are then split by the
    // IP manager into add and remove lists. Without an MCU or modified packs, nothing is applied
    // and the modification list is kept.
    List<String> targetPacks = processMigration();
    if (!targetPacks.isEmpty()) {
    	Migration.reset();
    	updateMigrationInfo(targetPacks);
    } 
    List<ModelPack> modifiedPackList = model.getModifiedPacks();
    LOGGER.debug(modifiedPackList.size() + " packs to process");
    if(currentMCU != null && !modifiedPackList.isEmpty()){
      // Set before the events are fired and cleared after them, so propertyChange skips the events
      // raised here.
      ipSetOnProgress = true;
      List<String> addedOrModifiedPacks = new ArrayList<>();
      List<String> removedPacks = new ArrayList<>();
      
      getThirdPartyIpManager().updatePacks(modifiedPackList, addedOrModifiedPacks, removedPacks); 

      if(!addedOrModifiedPacks.isEmpty()){
    	LOGGER.debug("ADD " + addedOrModifiedPacks);
    	MxSystem.getMxSystem().firePropertyChange("EventMcuAddThirdParty", "don't care", addedOrModifiedPacks);
      }
      if(!removedPacks.isEmpty()){
        LOGGER.debug("REMOVE " + removedPacks);
        MxSystem.getMxSystem().firePropertyChange("EventMcuRemoveThirdParty", "don't care", removedPacks);
      }
      ipSetOnProgress = false;
      model.resetModificationList();
    }
  }


  /**
   * Filter list of third party which are in preferences and not in current MCU.
   * This method is used to filter what MCU needs as third party and what preferences proposed.
   * We get third party preferences and we remove those which are already used in MCU system.
   * @param currentMcu the current MCU, may be null
   * @param ips third party IPs loaded from preferences
   * @return filtered list of third party really necessary
   */
  private List<ThirdPartySw> filterThirdPartyPreference(Mcu currentMcu,List<ThirdPartySw> ips){
    // Returns an empty list when preferences are disabled. Otherwise it keeps IPs whose user name
    // is in preferences and not already on the MCU; for preferences A and B and an MCU using B,
    // only A is kept.
    List<ThirdPartySw> filteredIps = new ArrayList<>();

    if(!packPreferences.isDisabled()){
      List<String> thirdPartyIps;
      if(currentMcu != null) {
        thirdPartyIps = currentMcu.getAllThirdPartyIp();
      }
      else{
        thirdPartyIps = new ArrayList<>(0);
      }
      if(ips != null ) {
        for (ThirdPartySw ip : ips) {
          String name = ip.getUserName();
          if (packPreferences.hasPack(name) && (!thirdPartyIps.contains(name))) {
            filteredIps.add(ip);
          }
        }
      }
    }
    return filteredIps;
  }

  /**
   * Apply the pending migration states of the MCU third party packs.
   * @return names of the packs to be added by the migration
   */
  private List<String> processMigration() {
	  // Every third party IP on the MCU has its migration state reset to NONE after being read.
	  // TO_BE_REMOVED IPs are removed at once and announced together in one event; TO_BE_ADDED
	  // names are returned to the caller.
	  List<String> packMigrated = new ArrayList<>();
          Mcu mcu = MxSystem.getMxMcu();
	  List<String> ips = mcu.getAllThirdPartyIp();		
          List<String> removedPackNames = new ArrayList<>();  
	  for (String s : ips) {		  
		  ThirdPartySw sw = (ThirdPartySw)mcu.getIP(s);
		  Middleware.MigrationState state = sw.getMigrationState();
		  if (state == Middleware.MigrationState.TO_BE_REMOVED) {			
                    mcu.removeThirdParty(s);
                    removedPackNames.add(s);
		  }
		  if (state == Middleware.MigrationState.TO_BE_ADDED) {
                    packMigrated.add(s);
		  }
		  sw.setMigrationState(Middleware.MigrationState.NONE);
	  }
          if (!removedPackNames.isEmpty()) {          
            MxSystem.getMxSystem().firePropertyChange("EventMcuRemoveThirdParty", "don't care", removedPackNames);
          }
          return packMigrated;
  }
  private void savePackPreferences() {
    // The IPs in use come from the IP manager, which is the empty fallback when the MCU, updater
    // or model is missing. Packs are then saved and dumped.
    packPreferences.saveIps(getThirdPartyIpManager().getIpInUse());
    packPreferences.savePacks();
    packPreferences.dumpPacks();
  }

} // ThirdParty{...}
