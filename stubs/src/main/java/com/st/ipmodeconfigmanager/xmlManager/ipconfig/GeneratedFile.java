/* Stand-in for the pack-creator config library, not the real library: the file a config-file entry
 * generates (<File Name Category Condition> inside a <RefConfigFile>). */
package com.st.ipmodeconfigmanager.xmlManager.ipconfig;

/**
 * The file that a config-file template generates: its name, its category and the condition under
 * which it is generated.
 */
public class GeneratedFile {

  private String name;
  private String type;
  private String condition = "";

  /**
   * @param name the generated file name
   * @param type its category, for example "header"
   */
  public GeneratedFile(String name, String type) {
    this.name = name == null ? "" : name;
    this.type = type == null ? "" : type;
  }

  /** @return the generated file name */
  public String getName() {
    return name;
  }

  /** @param name the generated file name */
  public void setName(String name) {
    this.name = name;
  }

  /** @return the category */
  public String getType() {
    return type;
  }

  /** @param type the category */
  public void setType(String type) {
    this.type = type;
  }

  /** @return the condition, "" when none */
  public String getCondition() {
    return condition;
  }

  /** @param condition the condition under which it is generated, for example "all" */
  public void setCondition(String condition) {
    this.condition = condition == null ? "" : condition;
  }
}
