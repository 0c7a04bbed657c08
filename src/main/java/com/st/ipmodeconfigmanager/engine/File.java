package com.st.ipmodeconfigmanager.engine;

import com.st.ipmodeconfigmanager.xmlManager.ipconfig.RefConfigFile;

/**
 * A config file as the user edits it: a copy of a config file entry (its arguments excepted, which
 * follow the parameters), copied back into it on save.
 */
public class File {

  private String name;
  private String template;
  private String generatedFileName;
  private String type;
  private String condition;

  /**
   * @param refConfigFile the config file entry to copy
   */
  public File(RefConfigFile refConfigFile) {
    this.name = refConfigFile.getName();
    this.template = refConfigFile.getTemplate();
    this.generatedFileName = refConfigFile.getFile().getName();
    this.type = refConfigFile.getFile().getType();
    this.condition = refConfigFile.getFile().getCondition();
  }

  /** @return the entry name */
  public String getName() {
    return name;
  }

  /** @param name the entry name */
  public void setName(String name) {
    this.name = name;
  }

  /** @return the template file name */
  public String getTemplate() {
    return template;
  }

  /** @param template the template file name */
  public void setTemplate(String template) {
    this.template = template;
  }

  /** @return the name of the generated file */
  public String getGeneratedFileName() {
    return generatedFileName;
  }

  /** @param generatedFileName the name of the generated file */
  public void setGeneratedFileName(String generatedFileName) {
    this.generatedFileName = generatedFileName;
  }

  /** @return the category of the generated file */
  public String getType() {
    return type;
  }

  /** @param type the category of the generated file */
  public void setType(String type) {
    this.type = type;
  }

  /** @return the condition under which the file is generated */
  public String getCondition() {
    return condition;
  }

  /** @param condition the condition under which the file is generated */
  public void setCondition(String condition) {
    this.condition = condition;
  }

  /**
   * Copies this file's state into a config file entry.
   *
   * @param refConfigFile the entry
   * @return the same entry, updated
   */
  public RefConfigFile modifyRefConfigFile(RefConfigFile refConfigFile) {
    refConfigFile.setName(name);
    refConfigFile.setTemplate(template);
    refConfigFile.getFile().setName(generatedFileName);
    refConfigFile.getFile().setType(type);
    refConfigFile.getFile().setCondition(condition);
    return refConfigFile;
  }
}
