package com.st.microxplorer.plugins.thirdparty.gui.view;

import com.st.microxplorer.plugins.thirdparty.model.DependencyStatus;

import java.util.Map;

/**
 * Receives the events of the model: a reset, an update, and the status changes of components.
 * Calls may come from threads other than the event dispatch thread.
 */
public interface Observer {
  void modelReset();

  /**
   * Implementations that update Swing components must pass the work to the event dispatch thread,
   * since callers may be on any thread.
   */
  void modelUpdated();

  /**
   * @param selectionStatusMap component id to its enabled state
   * @param dependencyStatusMap component id to its new dependency status
   */
  void statusChanged(Map<Long, Boolean> selectionStatusMap,
      Map<Long, DependencyStatus> dependencyStatusMap);
}
