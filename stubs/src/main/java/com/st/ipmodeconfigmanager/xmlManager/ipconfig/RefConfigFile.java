/* Stand-in for the pack-creator config library, not the real library: a config-file entry of a
 * config file (<RefConfigFile Name Template Added> with a <File> and <Argument> children). */
package com.st.ipmodeconfigmanager.xmlManager.ipconfig;

import java.util.ArrayList;
import java.util.List;

/**
 * A config file: a template, the file it generates and the parameters it takes as arguments.
 */
public class RefConfigFile {

  private String name;
  private String template;
  private final GeneratedFile file;
  private final List<String> arguments;
  private boolean added;

  /**
   * @param name the entry name, for example "&lt;config&gt;_conf"
   * @param template the template file name
   * @param generatedFileName the name of the file it generates
   * @param type the category of that file, for example "header"
   * @param arguments the names of the parameters it takes, copied
   */
  public RefConfigFile(String name, String template, String generatedFileName, String type,
      List<String> arguments) {
    this.name = name == null ? "" : name;
    this.template = template == null ? "" : template;
    this.file = new GeneratedFile(generatedFileName, type);
    this.arguments = new ArrayList<>(arguments);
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

  /** @return the file it generates */
  public GeneratedFile getFile() {
    return file;
  }

  /** @return the live list of the parameter names it takes */
  public List<String> getArguments() {
    return arguments;
  }

  /** @return true when added by the pack creator rather than shipped with the pack */
  public boolean isAdded() {
    return added;
  }

  /** @param added true when added by the pack creator */
  public void setAdded(boolean added) {
    this.added = added;
  }
}
