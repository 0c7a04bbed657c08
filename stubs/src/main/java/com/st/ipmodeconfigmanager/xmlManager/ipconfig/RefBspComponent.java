/* Stand-in for the pack-creator config library, not the real library: a board support component
 * of a config file (<RefBspComponent Name Comment>), with the name and comment of a BspDependency. */
package com.st.ipmodeconfigmanager.xmlManager.ipconfig;

import com.st.ipmodeconfigmanager.xmlManager.ipmode.BspDependency;

/**
 * A board support component that the modes may depend on.
 */
public class RefBspComponent extends BspDependency {

  /**
   * @param name the component name
   * @param comment the comment, "" when none
   */
  public RefBspComponent(String name, String comment) {
    super(name, comment);
  }
}
