/* Stand-in for the pack-creator mode library, not the real library: a parameter of a mode
 * (<Parameter Name> in a mode file), linked in memory to its reference parameters. */
package com.st.ipmodeconfigmanager.xmlManager.ipmode;

import java.util.ArrayList;
import java.util.List;

/**
 * A mode parameter: a name, and in memory the reference parameters it stands for.
 */
public class Parameter {

  private final String name;
  private final List<RefParameter> refParameters = new ArrayList<>();

  /**
   * @param name the parameter name, which is the name of its reference parameter
   */
  public Parameter(String name) {
    this.name = name == null ? "" : name;
  }

  /** @return the name */
  public String getName() {
    return name;
  }

  /** @return the live list of the reference parameters it stands for */
  public List<RefParameter> getRefParameterList() {
    return refParameters;
  }

  /**
   * @param refParameter a reference parameter it stands for
   */
  public void addRefParameter(RefParameter refParameter) {
    refParameters.add(refParameter);
  }
}
