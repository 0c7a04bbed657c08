package com.st.ipmodeconfigmanager.engine;

import com.st.components.pdscmanager.xml.PdscPackages;
import com.st.ipmodeconfigmanager.xmlManager.ipconfig.RefBspComponent;
import com.st.ipmodeconfigmanager.xmlManager.ipmode.Parameter;
import com.st.ipmodeconfigmanager.xmlManager.ipmode.RefMode;
import com.st.ipmodeconfigmanager.xmlManager.ipmode.RefParameter;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;

/**
 * The jobs of the pack creator: generate, open, edit and save the mode and config files of a pack.
 */
public interface IEngine {

  /**
   * Writes the mode and config files of a pack into &lt;project&gt;/CubeMX/ and opens them.
   *
   * @param pdscPackages the pack description
   * @param projectDirectory the project folder
   * @return the modes read back
   */
  List<RefMode> generateModeConfigFiles(PdscPackages pdscPackages, String projectDirectory);

  /**
   * Opens a project folder, then writes the given modes and board support components into its
   * mode and config files.
   *
   * @param refModesList the modes
   * @param refBspComponentList the board support components
   * @param projectDirectory the project folder
   */
  void generateModeConfigFiles(List<RefMode> refModesList, List<RefBspComponent> refBspComponentList,
      String projectDirectory);

  /**
   * Loads the .pdsc and the CubeMX mode and config files of a folder.
   *
   * @param path the folder
   */
  void openPack(String path);

  /**
   * Opens a project folder holding a .pdsc.
   *
   * @param projectDirectory the folder
   * @return the modes ("refModeList") and board support components ("refBspComponentsList"), or
   *     null when the folder holds no .pdsc
   */
  Map<String, List> openProject(String projectDirectory);

  /**
   * Puts a parameter of a mode in place of the one named oldName.
   *
   * @param refModeName the mode
   * @param parameter the parameter
   * @param refConfigFileName the config file that uses it
   * @param oldName the name of the parameter it replaces
   */
  void saveParameter(String refModeName, Parameter parameter, String refConfigFileName, String oldName);

  /**
   * Saves a reference parameter and adds its parameter to a mode.
   *
   * @param refparameter the reference parameter
   * @param modename the mode
   * @param refConfigFileName the config file that uses it
   */
  void saveRefParameter(RefParameter refparameter, String modename, String refConfigFileName);

  /**
   * Deletes a parameter and its reference parameters.
   *
   * @param parameter the parameter name
   * @param modeNname the mode
   */
  void deleteParameter(String parameter, String modeNname);

  /**
   * Deletes a reference parameter, found by its comment.
   *
   * @param refParameter the reference parameter
   * @param modeNname the mode
   */
  void deleteRefParameter(RefParameter refParameter, String modeNname);

  /**
   * Tells the listeners that a mode changed.
   *
   * @param modename the mode name
   * @param refmode the mode
   */
  void saveRefMode(String modename, RefMode refmode);

  /**
   * Copies an edited config file into the config file entry of that name.
   *
   * @param filename the entry name
   * @param file the edited file
   */
  void saveFile(String filename, File file);

  /** Writes the mode and config files. */
  void save();

  /** @param listener receives the change events */
  void addPropertyChangeListener(PropertyChangeListener listener);

  /** @param listener no longer receives the change events */
  void removePropertyChangeListener(PropertyChangeListener listener);
}
