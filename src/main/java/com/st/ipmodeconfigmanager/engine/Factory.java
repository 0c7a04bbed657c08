package com.st.ipmodeconfigmanager.engine;

import com.st.ipmodeconfigmanager.xmlManager.XmlManager;
import com.st.ipmodeconfigmanager.xmlManager.ipconfig.RefConfigFile;
import com.st.ipmodeconfigmanager.xmlManager.ipmode.Parameter;
import com.st.ipmodeconfigmanager.xmlManager.ipmode.RefMode;
import com.st.ipmodeconfigmanager.xmlManager.ipmode.RefParameter;

/**
 * Fills an engine's lists of files, modes and reference parameters from its XmlManager.
 */
public class Factory {

  private final Engine engine;

  /**
   * @param engine the engine to fill
   */
  public Factory(Engine engine) {
    this.engine = engine;
  }

  /**
   * Adds to the engine one file per config file of its XmlManager.
   */
  public void createFile() {
    // Appends, so a second call adds every file again.
    for (RefConfigFile refConfigFile : engine.getXmlManager().getIpconfigmanager().getRefConfigFileList()) {
      engine.getFileList().add(new File(refConfigFile));
    }
  }

  /**
   * Adds to the engine the modes and reference parameters of its XmlManager, each parameter of a
   * mode linked to the reference parameters of its name and of that mode.
   */
  public void createRefModes() {
    XmlManager xmlManager = engine.getXmlManager();
    for (RefMode mode : xmlManager.getRefModeList()) {
      for (Parameter parameter : mode.getParameters()) {
        // A parameter already linked is left as it is, so a later call adds no duplicate links.
        if (parameter.getRefParameterList().isEmpty()) {
          for (RefParameter refParameter : xmlManager.getRefParameterList()) {
            // Both the parameter name and the mode name must match. The reference parameter's name
            // and mode must not be null.
            if (refParameter.getName().equals(parameter.getName())
                && refParameter.getMode().equals(mode.getName())) {
              parameter.addRefParameter(refParameter);
            }
          }
        }
      }
      engine.getRefModesList().add(mode);
    }
    // All reference parameters are added, linked to a mode or not.
    engine.getRefParametersList().addAll(xmlManager.getRefParameterList());
  }
}
