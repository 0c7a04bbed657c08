/* Stand-in for the host application's plug-in base class, not the real host: the calls a host makes on a plug-in. */
package com.st.microxplorer.plugin;

import com.lowagie.text.Document;

import java.awt.Component;
import java.io.PrintWriter;

import javax.swing.JTabbedPane;

/**
 * A plug-in of the host: the host finds it by {@link #getName()} in the main panel and asks it
 * for tasks through {@link #getSpecificTask(int, Object)}.
 */
public abstract class PluginView {

  /** @return the plug-in's view, null when it has none */
  public abstract Component getUI();

  /** @return true when the plug-in is shown */
  public abstract boolean isVisible();

  /** @return true while the plug-in is busy */
  public abstract boolean isBusy();

  /** @return the text shown while the plug-in is busy */
  public abstract String getBusyText();

  /**
   * @param pluginRibbonBar the host ribbon bar
   */
  public abstract void addToRibbonBar(IPluginRibbonBar pluginRibbonBar);

  /**
   * @param newCurrentRibbonLocation the ribbon location
   * @param newMcuButtonLbl the MCU button label
   * @param newProjectButtonLbl the project button label
   * @param newConfigurationButtonLbl the configuration button label
   */
  public abstract void UpdateRibbonBar(String newCurrentRibbonLocation, String newMcuButtonLbl,
      String newProjectButtonLbl, String newConfigurationButtonLbl);

  /** @return the plug-in's path name */
  public abstract String getPathName();

  /** @return the plug-in's view name */
  public abstract String getViewName();

  /** Resizes the plug-in's view. */
  public abstract void resize();

  /**
   * Adds the plug-in's chapter to the project report.
   * @param document the open report document
   * @param chapterNb the number of the last chapter written
   * @return the number of the last chapter written by the plug-in
   */
  public abstract int generatePdfReport(Document document, int chapterNb);

  /**
   * @param out the text report
   * @return true when written
   */
  public abstract boolean generateTextReport(PrintWriter out);

  /**
   * @param error the error to show
   */
  public abstract void skipToError(String error);

  /**
   * @param toolbar the host tool bar
   */
  public abstract void addToToolBar(IPluginToolBar toolbar);

  /**
   * @param mnuBar the host menu bar
   */
  public abstract void addToMenuBar(IPluginMenuBar mnuBar);

  /**
   * Called once the host has imported a configuration into the current MCU.
   * @param configurationPath the imported project
   */
  public abstract void importConfig(String configurationPath);

  /** Called when the host ends. */
  public abstract void exit();

  /**
   * @param tabPanel the host output tabs
   */
  public abstract void addToOutputTab(JTabbedPane tabPanel);

  /** @return the plug-in's name, its key in the main panel */
  public abstract String getName();

  /**
   * Runs a task of the plug-in.
   * @param typeTask the task number
   * @param paramTask the task parameter
   * @return the task result
   */
  public abstract Object getSpecificTask(int typeTask, Object paramTask);
}
