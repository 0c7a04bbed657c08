/*
 * Turns loosely typed pack requests into calls on the shared Engine singleton, and keeps the
 * AbstractModel and a caller-supplied map of packs keyed by full name in step with the pack
 * database. Each public method first checks the shape of its Object parameter with the
 * convertObjectTo helpers. A BadParameterTypeException from them becomes an INVALID_PARAMETER
 * status or failure instead of propagating. Add and remove paths change the database, then update
 * the model and the map, then refresh the model with a message constant, and close the engine in
 * finally blocks. The PluginView is queried through getSpecificTask for per-pack compatibility and
 * population status.
 */
package com.st.microxplorer.plugins.thirdparty;

import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugin.PluginView;
import com.st.microxplorer.plugins.thirdparty.engine.Engine;
import com.st.microxplorer.plugins.thirdparty.engine.EngineStatus;
import com.st.microxplorer.plugins.thirdparty.engine.PackFailure;
import com.st.microxplorer.plugins.thirdparty.gui.MvcConstants;
import com.st.microxplorer.plugins.thirdparty.model.AbstractModel;
import com.st.microxplorer.plugins.thirdparty.model.ModelPack;
import com.st.microxplorer.plugins.thirdparty.util.EngineException;
import com.st.microxplorer.plugins.thirdparty.util.SwPackException;
import com.st.microxplorer.plugins.thirdparty.xml.SoftwarePackStatus;
import com.st.microxplorer.plugins.thirdparty.xml.XmlIntegratedPack;
import com.st.microxplorer.plugins.thirdparty.xml.XmlPack;
import com.st.microxplorer.plugins.thirdparty.xml.XmlThirdPartyPack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class ThirdPartyPackRequestProcessor implements ThirdPartyPackRequestProcessorInterface {
  /**
   * Checked exception raised by the conversion helpers when a request parameter does not have the
   * expected collection shape; callers map it to an invalid-parameter result.
   */
  @SuppressWarnings("serial")
  static class BadParameterTypeException extends Exception {
    public BadParameterTypeException(String message) {
      super(message);
    }
  }

  private static final Logger LOGGER = Logger
      .getLogger(ThirdPartyPackRequestProcessor.class.getName());
  /**
   * Singleton shared with the rest of the plugin; several methods below call close() on it after
   * each unit of work.
   */
  private final Engine engine = Engine.getInstance();
  private final PluginView updater;
  /**
   * The private add and remove helpers test this for null before touching it, while the public
   * remove and label methods call it directly.
   */
  private final AbstractModel model;

  public ThirdPartyPackRequestProcessor(PluginView updater, AbstractModel model) {
    this.updater = updater;
    this.model = model;
  }

  /**
   * A null parameter yields ERROR, while a parameter that is not a list of strings yields
   * INVALID_PARAMETER; an empty list returns SUCCESS without calling the engine.
   */
  @Override
  public EngineStatus populateSwPack(Object paramTask) {
    EngineStatus retStatus = EngineStatus.SUCCESS;

    if (paramTask == null) {
      retStatus = EngineStatus.ERROR;
    } else {
      try {
        List<String> packList = convertObjectToListOfString(paramTask);
        if (!packList.isEmpty()) {
          engine.populateSwPack(packList);
        }
      } catch (EngineException e) {
        LOGGER.error(e.getMessage());
        retStatus = EngineStatus.ERROR;
      } catch (BadParameterTypeException e) {
        LOGGER.error(e.getMessage());
        retStatus = EngineStatus.INVALID_PARAMETER;
      }

    }
    return retStatus;
  }

  /**
   * Null becomes a failure named "?", and a wrongly typed parameter becomes one failure carrying
   * its toString. Otherwise the failures come from the private list overload, which also updates
   * the model and packMap.
   */
  @Override
  public List<PackFailure> addSoftwarePack(Object paramTask, boolean mcuFiltering,
      Map<String, XmlPack> packMap) {
    List<PackFailure> failures = new ArrayList<>(1);
    if (paramTask == null) {
      failures.add(PackFailure.create("?", "null list"));
    } else {
      try {
        List<String> packList = convertObjectToListOfString(paramTask);
        failures = addSoftwarePack(packList, mcuFiltering, packMap);
      } catch (BadParameterTypeException e) {
        failures.add(PackFailure.create(paramTask.toString(), EngineStatus.INVALID_PARAMETER));
      }
    }
    return failures;
  }

  /**
   * There is no separate null check here: null fails conversion and is reported as a failure named
   * "null" through String.valueOf.
   */
  @Override
  public List<PackFailure> addIntegratedSoftwarePack(Object paramTask, Map<String, XmlPack> packMap) {
    List<PackFailure> failures = new ArrayList<>(1);
    try {
      List<String> packList = convertObjectToListOfString(paramTask);
      failures = addIntegratedSoftwarePack(packList, packMap);
    } catch (BadParameterTypeException e) {
      failures.add(PackFailure.create(String.valueOf(paramTask), EngineStatus.INVALID_PARAMETER));
    }
    return failures;
  }

  /**
   * The model is refreshed with PACK_REMOVED_CTE only when the list path reports no failures; the
   * single-string path updates the model per pack but does not refresh it here.
   */
  @Override
  public List<PackFailure> removeSoftwarePack(Object paramTask, boolean forcedRemove, Map<String, XmlPack> packMap) {
    List<PackFailure> failures = new ArrayList<>(1);
    if (paramTask == null) {
      failures.add(PackFailure.create("?", "null list"));
    } else {
      try {
        List<String> packList = convertObjectToListOfString(paramTask);
        failures = removeSoftwarePack(packList, forcedRemove, packMap);
        if (failures.isEmpty()) {
          model.refresh(MvcConstants.PACK_REMOVED_CTE);
        }
      } catch (BadParameterTypeException e) {
        // A single pack name given as a plain String takes the per-pack path instead; a status
        // other than success is returned as its failure.
        if (paramTask instanceof String) {
          EngineStatus status = removeSoftwarePack((String)paramTask, forcedRemove, packMap);
          if (status != EngineStatus.SUCCESS) {
            failures.add(PackFailure.create((String) paramTask, status));
          }
        } else {
          failures.add(PackFailure.create(paramTask.toString(), EngineStatus.INVALID_PARAMETER.message));
        }
      }
    }
    return failures;
  }

  /**
   * Returns the names of every pack the engine knows, copied through a HashSet, so duplicates are
   * dropped and order is not kept. If newItems is a list of XmlThirdPartyPack, the packs resolved
   * through the engine are appended to it in place; any other shape leaves it untouched and the
   * names are still returned.
   */
  @Override
  public List<String> getAllSoftwarePackWithNewItems(Object newItems) {
    // Get all populated cmsis pack
    Set<String> allSwPacks = new HashSet<>(engine.getAllSoftwarePacks());

    try {
      List<XmlThirdPartyPack> newItemList = convertObjectToListOfThirdPartySwPack(newItems);

      List<XmlThirdPartyPack> swPacks = new ArrayList<>();
      for (String packName : allSwPacks) {
        addPackToList(packName, swPacks);
      }
      newItemList.addAll(swPacks);
    } catch (BadParameterTypeException e) {
      // invalid new items are ignored
    }

    return new ArrayList<>(allSwPacks);
  }

  /**
   * Packs the engine cannot resolve are logged and skipped, and a pack already in the list (by
   * equals) is not added twice.
   */
  private void addPackToList(String packName, List<XmlThirdPartyPack> swPacks) {
    try {
      XmlThirdPartyPack swPack = engine.getThirdPartyPack(packName);
      if (!swPacks.contains(swPack)) {
        swPacks.add(swPack);
      }
    } catch (SwPackException | EngineException e) {
      LOGGER.error(e.getMessage());
    }
  }

  /**
   * Expects a map from pack name to label. Only the pack names returned by engine.setLabel get
   * their label copied into the model, and the engine is closed before the model is touched. The
   * LABEL_ADDED_CTE refresh happens even when no pack changed.
   */
  @Override
  public EngineStatus setLabelMadeForStm32(Object paramTask) {
    EngineStatus retStatus = EngineStatus.SUCCESS;
    if (paramTask == null) {
      retStatus = EngineStatus.INVALID_PARAMETER;
    } else {
      try {
        Map<String, String> labelsToSet = convertObjectToMapOfString(paramTask);
        List<String> swPackUpdated = engine.setLabel(labelsToSet);
        engine.close();
        if (!swPackUpdated.isEmpty()) {
          for (String swPackName : swPackUpdated) {
            model.setSwPackLabel(swPackName, labelsToSet.get(swPackName));
          }
        }
        model.refresh(MvcConstants.LABEL_ADDED_CTE);

      } catch (BadParameterTypeException e) {
        LOGGER.error(e.getMessage());
        retStatus = EngineStatus.INVALID_PARAMETER;
      }
    }
    return retStatus;
  }

  /**
   * Unlike label setting, the model is refreshed only when at least one label was actually
   * removed, and the engine is not closed here. A bad parameter returns INVALID_PARAMETER without
   * logging.
   */
  @Override
  public EngineStatus removeLabelMadeForStm32(Object paramTask) {
    EngineStatus retStatus = EngineStatus.SUCCESS;
    if (paramTask == null) {
      retStatus = EngineStatus.INVALID_PARAMETER;
    } else {
      try {
        List<String> packList = convertObjectToListOfString(paramTask);
        List<String> swPackUpdated = engine.removeLabel(packList);
        if (!swPackUpdated.isEmpty()) {
          for (String swPackName : swPackUpdated) {
            model.removeSwPackLabel(swPackName);
          }
          model.refresh(MvcConstants.LABEL_REMOVED_CTE);
        }
      } catch (BadParameterTypeException e) {
        retStatus = EngineStatus.INVALID_PARAMETER;
      }
    }
    return retStatus;
  }

  /**
   * Result order: packs the model marks as not downloaded come first, then any further names that
   * the status query flags, each name once.
   */
  @Override
  public List<String> getListOfPackNotPopulated() {
    List<String> missingSwPackList = new ArrayList<>();

    // Get all packs of the model
    List<ModelPack> packList = model.getAllPacks();

    List<String> listOfPackNames = new ArrayList<>();
    // Collect their names as well as the packs not downloaded yet
    for (final ModelPack pack : packList) {
      final String name = pack.getFullName();
      listOfPackNames.add(name);
      if (!pack.isDownloaded()) {
        missingSwPackList.add(name);
      }
    }

    // Get the packs that still need to be populated or updated
    List<String> listOfPackNotPopulated = getListOfPackNotPopulated(listOfPackNames);

    for (String packNotPopulted : listOfPackNotPopulated) {
      if (!missingSwPackList.contains(packNotPopulted)) {
        missingSwPackList.add(packNotPopulted);
      }
    }
    return missingSwPackList;
  }

  /**
   * Returns 1 when some selected pack has its vendor, name and version all present somewhere in
   * the given list, in any order and position; otherwise it returns 0, including for null, an
   * empty list or a wrongly typed parameter. For example, ["V", "P", "1.0.0"] matches a selected
   * pack with vendor V, name P and version 1.0.0, and so would ["1.0.0", "P", "V", "extra"].
   */
  @Override
  public int checkPackInUse(Object paramTask) {
    if (paramTask != null) {
      try {
        List<String> packInfo = convertObjectToListOfString(paramTask);
        List<ModelPack> packList = model.getSelectedPacks();
        for (final ModelPack pack : packList) {
          if (packInfo.contains(pack.getVendor()) &&
              packInfo.contains(pack.getName()) &&
              packInfo.contains(pack.getVersion())) {
            return 1;
          }
        }

      } catch (BadParameterTypeException e) {
        return 0;
      }
    }
    return 0;
  }

  /**
   * Sets the status on each pack and writes it back through updateSwPack. A pack that cannot be
   * fetched or updated is logged and reported, with the failure status chosen by whether the
   * target state was DOWNLOADED. Processing continues with the next pack, and the engine is not
   * closed here.
   */
  @Override
  public List<PackFailure> setPopulateState(List<String> swPacks, SoftwarePackStatus state) {
    List<PackFailure> failures = new ArrayList<>();
    for (String swPack : swPacks) {
      try {
        XmlThirdPartyPack sw = engine.getThirdPartyPack(swPack);
        sw.setStatus(state);
        engine.updateSwPack(sw);
      } catch (EngineException | SwPackException e) {
        LOGGER.error("setPopulateState : invalid pack name : " + swPack);
        if (state == SoftwarePackStatus.DOWNLOADED) {
          failures.add(PackFailure.create(swPack, EngineStatus.INTEGRITY_SET_DOWNLOAD_FAILED));
        } else {
          failures.add(PackFailure.create(swPack, EngineStatus.INTEGRITY_RESET_DOWNLOAD_FAILED));
        }
      }
    }
    return failures;
  }

  /**
   * Adds the packs to the database, then loads packs (all of them, or MCU-filtered) and reconciles
   * them with packMap: unknown full names are added to the model and the map, and known ones are
   * updated in the model.
   */
  private List<PackFailure> addSoftwarePack(List<String> packs, boolean mcuFiltering,
      Map<String, XmlPack> packMap) {
    // MODEL_HAS_BEEN_UPDATED_CTE stays the refresh message unless at least one pack is new to
    // packMap, which switches it to PACK_ADDED_CTE.
    int message = MvcConstants.MODEL_HAS_BEEN_UPDATED_CTE;
    // Set only after the whole reconcile loop ends, so an EngineException skips the refresh in
    // finally, while the engine is still closed and the map still logged.
    boolean updateModel = false;
    List<PackFailure> failures = new ArrayList<>();
    try {
      failures.addAll(addSoftwarePacksToDatabase(packs));

      if (model != null) {
        List<XmlPack> packsFoundInDb = getPacksFromDb(mcuFiltering);
        for (XmlPack pack : packsFoundInDb) {
          String packId = pack.getFullName();
          if (!packMap.containsKey(packId)) {
            message = MvcConstants.PACK_ADDED_CTE;
            model.addSwPack(pack);
            // Compatibility is queried only for newly added third-party packs, not for ones
            // already in packMap.
            if (pack instanceof XmlThirdPartyPack) {
              setPackCompatibility((XmlThirdPartyPack) pack);
            }
            packMap.put(packId, pack);

          } else {
            model.updateSwPack(pack);
          }
        }
        updateModel = true;
      }
    } catch (EngineException e) {
      // This early return still runs the finally block; the failure names the whole pack list
      // through toString.
      failures.add(PackFailure.create(packs.toString(), e.status.message));
      return failures;
    } finally {
      if (updateModel) {
        model.refresh(message);
      }
      engine.close();
      logSwPackList(packMap);
    }
    return failures;
  }

  /**
   * Returns the per-pack failures from the engine. An EngineException for the whole batch goes to
   * the caller before close() here, and the caller's finally block then closes the engine.
   */
  private List<PackFailure> addSoftwarePacksToDatabase(List<String> packs) throws EngineException {
    List<PackFailure> failures = engine.addSoftWarePack(packs);

    engine.close();

    return failures;
  }

  /**
   * With filtering, the packs for the current MCU from MxSystem are used, and an engine error
   * yields an empty list, so nothing is added or updated in the model.
   */
  private List<XmlPack> getPacksFromDb(boolean mcuFiltering) {
    List<XmlPack> packsFoundInDb;
    if (mcuFiltering) {
      try {
        packsFoundInDb = engine.getPacksForMcu(MxSystem.getMxMcu());
      } catch (EngineException e) {
        packsFoundInDb = new ArrayList<>(0);
      }
    } else {
      packsFoundInDb = engine.getPacks();
    }

    return packsFoundInDb;
  }

  /**
   * Asks the view for task 38 with the pack's full name. The whole returned list becomes the
   * pack's compatibility only when it is non-empty, starts with an Integer, and that first value
   * is not 2.
   */
  private void setPackCompatibility(XmlThirdPartyPack pack) {
    @SuppressWarnings("unchecked")
    List<Object> retList = (List<Object>) updater.getSpecificTask(
        38,
        pack.getFullName());
    if (retList != null && !retList.isEmpty() && retList.get(0) instanceof Integer) {
      int retCode = (int) retList.get(0);
      if (retCode != 2) {
        pack.setCompatibility(retList);
      }
    }
  }

  /**
   * Unlike addSoftwarePack, only packs new to packMap are touched; existing entries are not
   * updated in the model. Any exception, including runtime ones, turns into a single failure, and
   * because the refresh sits inside the try it is skipped in that case.
   */
  private List<PackFailure> addIntegratedSoftwarePack(List<String> packs, Map<String, XmlPack> packMap) {
    List<PackFailure> failures = new ArrayList<>(1);
    try {
      int message = MvcConstants.MODEL_HAS_BEEN_UPDATED_CTE;
      engine.addIntegratedSoftwarePacks(packs);

      engine.updateDependency();
      if (model != null) {
        List<XmlPack> packsFoundInDb = getPacksFromDb(false);
        for (XmlPack pack : packsFoundInDb) {
          String packId = pack.getFullName();
          if (!packMap.containsKey(packId)) {
            message = MvcConstants.PACK_ADDED_CTE;
            model.addSwPack(pack);
            packMap.put(packId, pack);
          }
        }
        model.refresh(message);
      }
    } catch (Exception e) {
      failures.add(PackFailure.create(e));
      return failures;
    } finally {
      engine.close();
    }
    return failures;
  }

  /**
   * Handles each name independently: an EngineException for one pack is recorded, the loop moves
   * on, and the engine is closed after every pack. Integrated packs are only logged, never
   * removed. Forced removal deletes database entries and lets the result of updateDependency
   * decide whether the model changes; non-forced removal always proceeds to the model.
   */
  private List<PackFailure> removeSoftwarePack(List<String> packs, boolean bForced, Map<String, XmlPack> packMap) {
    List<PackFailure> failures = new ArrayList<>(1);
    for (String packName : packs) {
      try {
        boolean res = false;
        XmlPack swPackToBeRemoved = engine.getSoftwarePack(packName);
        if (swPackToBeRemoved instanceof XmlThirdPartyPack) {
          XmlThirdPartyPack tp = (XmlThirdPartyPack) swPackToBeRemoved;
          // The list-based engine removal receives vendor, name and version at positions 0, 1 and
          // 2.
          List<String> splitedPackName = new ArrayList<>();
          splitedPackName.add(0, swPackToBeRemoved.getVendor());
          splitedPackName.add(1, swPackToBeRemoved.getName());
          splitedPackName.add(2, swPackToBeRemoved.getVersion());
          if (bForced) {
            // Remove from database
            engine.removeSoftWarePackFromDb(splitedPackName);
            res = engine.updateDependency();
          } else {
            // Remove from database
            engine.removeSoftWarePack(splitedPackName);
            res = true;
          }
          if (res) {
            try {
              removeSwPackFromModel(tp, packName, bForced, model, packMap);
            } catch (SwPackException e) {
              failures.add(PackFailure.create(e));
            }
          }
        } else if (swPackToBeRemoved instanceof XmlIntegratedPack) {
          LOGGER.warn("Cannot remove an integrated pack: " + packName);
        }
      } catch (EngineException e) {
        failures.add(PackFailure.create(packName, e.status));
      } finally {
        engine.close();
      }
    }
    logSwPackList(packMap);
    return failures;
  }

  /**
   * Removes a single pack by its full pack string. Unlike the list variant, the non-forced branch
   * also deletes the pack folder from disk, and the boolean result of engine.removeSoftWarePack
   * decides whether the model is touched.
   */
  private EngineStatus removeSoftwarePack(String pack, boolean bForced, Map<String, XmlPack> packMap) {
    // Returns SUCCESS; only an exception changes it, to ERROR.
    EngineStatus retStatus = EngineStatus.SUCCESS;
    boolean res = true;
    try {
      // Remove from database
      XmlThirdPartyPack swPackToBeRemoved = engine.getThirdPartyPack(pack);
      if (bForced) {
        engine.removeSoftWarePackFromDb(pack);
        res = engine.updateDependency();
      } else {
        res = engine.removeSoftWarePack(pack);
        // remove from disk
        engine.deleteFolder(pack);
      }
      if (res) {
        // Remove pack from the model
        removeSwPackFromModel(swPackToBeRemoved, pack, bForced, model, packMap);
      }
    } catch (EngineException | SwPackException e) {
      LOGGER.error(e.getMessage());
      retStatus = EngineStatus.ERROR;
    } finally {
      engine.close();
      logSwPackList(packMap);
    }
    return retStatus;
  }

  /**
   * Non-forced removal keeps the pack in the model and refreshes its entry from the engine, while
   * forced removal drops it from both the model and packMap by full name. A null model means
   * neither happens.
   */
  private void removeSwPackFromModel(XmlThirdPartyPack swPackToBeRemoved, String packName, boolean bForced,
      AbstractModel model, Map<String, XmlPack> packMap) throws SwPackException, EngineException {
    if (model != null && !bForced) {
      XmlThirdPartyPack sw = engine.getThirdPartyPack(packName);
      model.updateSwPack(sw);
    } else if (model != null) {
      model.removeSwPack(packName);
      String packId = swPackToBeRemoved.getFullName();
      if (packMap.containsKey(packId)) {
        packMap.remove(packId);
      }
    }
  }

  /**
   * Asks the view for task 21 for each name and keeps each name once if its status is anything but
   * 1 or 9. The result is cast to int, so the view must return an Integer here. Status 9 instead
   * shows a modal error dialog on the main frame and leaves the name out, so one dialog appears
   * for each such pack.
   */
  private List<String> getListOfPackNotPopulated(List<String> packToBeCheked) {
    List<String> listOfPackNotPopulated = new ArrayList<>();
    for (String currentName : packToBeCheked) {
      // Check if the pack needs to be populated or updated
      int status = (int) updater.getSpecificTask(
          21,
          currentName);
      switch (status) {
        case 0:
          if (!listOfPackNotPopulated.contains(currentName)) {
            listOfPackNotPopulated.add(currentName);
          }
          break;
        case 1:
          // nothing to do
          break;
        case 2:
          if (!listOfPackNotPopulated.contains(currentName)) {
            listOfPackNotPopulated.add(currentName);
          }
          break;
        case 9:
          final String errorMessage = "Error the ThirdParty Pack : " + currentName
              + " is not present on the repository or user disk\n"
              + "Use the Embedded Software Packages Manager to install the pack \n";
          JOptionPane.showMessageDialog(
              MicroXplorer.getMainFrame(),
              errorMessage,
              "Failure", JOptionPane.ERROR_MESSAGE);

          break;
        default:
          if (!listOfPackNotPopulated.contains(currentName)) {
            listOfPackNotPopulated.add(currentName);
          }
          break;
      }
    }
    return listOfPackNotPopulated;
  }

  /**
   * Writes one info line per entry in packMap; the add and remove paths call it after their work.
   */
  private void logSwPackList(Map<String, XmlPack> packMap) {
    for (XmlPack swPack : packMap.values()) {
      LOGGER.info("CMSIS Pack Vendor :" + swPack.getVendor() + " " + swPack.getName() + " "
          + swPack.getVersion());
    }
  }

  /**
   * Only the first element's type is checked, and an empty list is returned as is. Null or a
   * non-list throws. The list returned is the same object that was passed in, not a copy.
   */
  private static List<String> convertObjectToListOfString(Object object)
      throws BadParameterTypeException {
    if (object instanceof List<?>) {
      List<?> list = (List<?>) object;
      if (list.isEmpty()) {
        return (List<String>) object;
      }
      Object value = list.get(0);
      if (value instanceof String) {
        return (List<String>) object;
      } else {
        throw new BadParameterTypeException("Object is a list but first item is not a string: "
            + value.getClass().getSimpleName());
      }
    } else {
      throw new BadParameterTypeException("Object is not a list");
    }
  }

  /**
   * Uses the same first-element check as convertObjectToListOfString, but expects
   * XmlThirdPartyPack elements.
   */
  private static List<XmlThirdPartyPack> convertObjectToListOfThirdPartySwPack(Object object)
      throws BadParameterTypeException {
    if (object instanceof List<?>) {
      List<?> list = (List<?>) object;
      if (list.isEmpty()) {
        return (List<XmlThirdPartyPack>) object;
      }
      Object value = list.get(0);
      if (value instanceof XmlThirdPartyPack) {
        return (List<XmlThirdPartyPack>) object;
      } else {
        throw new BadParameterTypeException("Object is a list but first item is not a string: "
            + value.getClass().getSimpleName());
      }
    } else {
      throw new BadParameterTypeException("Object is not a list");
    }
  }

  /**
   * Checks only the first key in the key set's iteration order and its value; an empty map is
   * returned as is, and null or a non-map throws.
   */
  private static Map<String, String> convertObjectToMapOfString(Object object)
      throws BadParameterTypeException {
    if (object instanceof Map<?, ?>) {
      Map<?, ?> map = (Map<?, ?>) object;
      List<?> keys = new ArrayList<>(map.keySet());
      if (keys.isEmpty()) {
        return (Map<String, String>) object;
      }
      Object firstKey = keys.get(0);
      if (firstKey instanceof String) {
        Object value = map.get(firstKey);
        if (value instanceof String) {
          return (Map<String, String>) object;
        } else {
          throw new BadParameterTypeException("Object is a map but first value is not a string: "
              + value.getClass().getSimpleName());
        }
      } else {
        throw new BadParameterTypeException("Object is a map but first key is not a string: "
            + firstKey.getClass().getSimpleName());
      }
    } else {
      throw new BadParameterTypeException("Object is not a map");
    }
  }

}
