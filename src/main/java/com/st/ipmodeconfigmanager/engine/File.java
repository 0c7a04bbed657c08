package com.st.ipmodeconfigmanager.engine;

import com.st.ipmodeconfigmanager.xmlManager.ipconfig.RefConfigFile;

/**
 * A config file as the user edits it: a copy of a config file entry, copied back into it on save
 * (its arguments excepted, which follow the parameters).
 */
public class File extends RefConfigFile {

  /**
   * @param refConfigFile the config file entry to copy
   */
  public File(RefConfigFile refConfigFile) {
    super(refConfigFile.getName(), refConfigFile.getTemplate(), refConfigFile.getFile().getName(),
        refConfigFile.getFile().getType(), refConfigFile.getArguments());
    // The condition is not a constructor argument, so it is copied once super() has run.
    getFile().setCondition(refConfigFile.getFile().getCondition());
  }

  /**
   * Copies this file's name, template and generated file into a config file entry.
   *
   * @param refConfigFile the entry
   * @return the same entry, updated
   */
  public RefConfigFile modifyRefConfigFile(RefConfigFile refConfigFile) {
    refConfigFile.setName(getName());
    refConfigFile.setTemplate(getTemplate());
    // The fields of the entry's file are set one by one, so the entry keeps its own file object.
    refConfigFile.getFile().setName(getFile().getName());
    refConfigFile.getFile().setType(getFile().getType());
    refConfigFile.getFile().setCondition(getFile().getCondition());
    return refConfigFile;
  }
}
