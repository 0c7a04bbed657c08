package com.st.microxplorer.plugins.thirdparty.cli;

import com.st.microxplorer.plugins.thirdparty.gui.view.Observer;
import com.st.microxplorer.plugins.thirdparty.model.AbstractModel;
import com.st.microxplorer.plugins.thirdparty.model.DependencyStatus;
import com.st.microxplorer.plugins.thirdparty.model.ModelComponent;
import com.st.microxplorer.plugins.thirdparty.model.ModelPack;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Observer of the model for command-line runs: it logs each model event (reset, update with the
 * selected packs and their selected components, status changes of components).
 */
public class ThirdPartyCli implements Observer {

  private static final Logger LOGGER = Logger.getLogger(ThirdPartyCli.class);

  /**
   * Read again on every event, never copied.
   */
  private final AbstractModel model;

  /**
   * @param model the model this observer is registered on
   */
  public ThirdPartyCli(AbstractModel model) {
    this.model = model;
  }

  @Override
  public void modelReset() {
    LOGGER.info("Model reset");
  }

  /**
   * Logs the packs of the model and the selected components of each selected pack.
   */
  @Override
  public void modelUpdated() {
    try {
      // The count covers every pack, selected or not; only the selected ones are listed below.
      LOGGER.info("Model updated: " + model.getAllPacks().size() + " packs");
      for (ModelPack pack : model.getSelectedPacks()) {
        LOGGER.info("  selected pack " + pack.getFullName());
        for (ModelComponent component : pack.getSelectedComponents()) {
          // One line per selected component.
          LOGGER.info("    " + component.toStringLite());
        }
      }
    } catch (RuntimeException e) {
      // The model may change under a download thread; the next update is logged anyway.
      LOGGER.warn("Model updated, cannot list it: " + e);
    }
  }

  /**
   * Logs, per component id, its enabled state and its dependency status.
   */
  @Override
  public void statusChanged(Map<Long, Boolean> selectionStatusMap,
      Map<Long, DependencyStatus> dependencyStatusMap) {
    // Either map may be null, and each is logged on its own. Neither is changed.
    if (selectionStatusMap != null) {
      for (Map.Entry<Long, Boolean> entry : selectionStatusMap.entrySet()) {
        LOGGER.info("Component " + entry.getKey() + " enabled: " + entry.getValue());
      }
    }
    if (dependencyStatusMap != null) {
      for (Map.Entry<Long, DependencyStatus> entry : dependencyStatusMap.entrySet()) {
        LOGGER.info("Component " + entry.getKey() + " dependency: " + entry.getValue());
      }
    }
  }
}
