/* Stand-in for the host application's plug-in base class, not the real host: the calls a host makes on a plug-in. */
package com.st.microxplorer.plugin;

import com.lowagie.text.Document;

import java.awt.Component;
import java.io.PrintWriter;

import javax.swing.JTabbedPane;

/**
 * A plug-in of the host: the host finds it by {@link #getName()} in the main panel and asks it
 * for tasks through {@link #getSpecificTask(int, Object)}. The other calls default to a plug-in
 * without view, bars, reports or configuration.
 */
public abstract class PluginView {

  /** @return the plug-in's view, null when it has none */
  public Component getUI() {
    return null;
  }

  /** @return true when the plug-in is shown */
  public boolean isVisible() {
    return false;
  }

  /** @return true while the plug-in is busy */
  public boolean isBusy() {
    return false;
  }

  /** @return the text shown while the plug-in is busy */
  public String getBusyText() {
    return "";
  }

  /**
   * @param pluginRibbonBar the host ribbon bar
   */
  public void addToRibbonBar(IPluginRibbonBar pluginRibbonBar) {
  }

  /**
   * @param newCurrentRibbonLocation the ribbon location
   * @param newMcuButtonLbl the MCU button label
   * @param newProjectButtonLbl the project button label
   * @param newConfigurationButtonLbl the configuration button label
   */
  public void UpdateRibbonBar(String newCurrentRibbonLocation, String newMcuButtonLbl,
      String newProjectButtonLbl, String newConfigurationButtonLbl) {
  }

  /** @return the plug-in's path name */
  public String getPathName() {
    return "";
  }

  /** @return the plug-in's view name */
  public String getViewName() {
    return getName();
  }

  /** Resizes the plug-in's view. */
  public void resize() {
  }

  /**
   * Adds the plug-in's chapter to the project report.
   * @param document the open report document
   * @param chapterNb the number of the last chapter written
   * @return the number of the last chapter written by the plug-in
   */
  public int generatePdfReport(Document document, int chapterNb) {
    return chapterNb;
  }

  /**
   * @param out the text report
   * @return true when written
   */
  public boolean generateTextReport(PrintWriter out) {
    return true;
  }

  /**
   * @param error the error to show
   */
  public void skipToError(String error) {
  }

  /**
   * @param toolbar the host tool bar
   */
  public void addToToolBar(IPluginToolBar toolbar) {
  }

  /**
   * @param mnuBar the host menu bar
   */
  public void addToMenuBar(IPluginMenuBar mnuBar) {
  }

  /**
   * Called once the host has imported a configuration into the current MCU.
   * @param configurationPath the imported project
   */
  public void importConfig(String configurationPath) {
  }

  /** Called when the host ends. */
  public void exit() {
  }

  /**
   * @param tabPanel the host output tabs
   */
  public void addToOutputTab(JTabbedPane tabPanel) {
  }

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
