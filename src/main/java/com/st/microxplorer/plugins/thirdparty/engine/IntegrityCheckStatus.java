package com.st.microxplorer.plugins.thirdparty.engine;

/**
 * Kind of mismatch found by the integrity check between the database, the repository, the updater
 * and the integrated packs folder.
 */
public enum IntegrityCheckStatus {
  /**
   * The THIRDPARTY kinds concern packs of the database; the INTEGRATED kinds concern the
   * integrated pack descriptions.
   */
  THIRDPARTY_PACK_NOT_IN_DATABASE,
  THIRDPARTY_PACK_NOT_POPULATED,
  THIRDPARTY_PACK_NOT_INSTALLED,
  THIRDPARTY_PACK_NOT_IN_UPDATER_DATABASE,
  INTEGRATED_PACK_NOT_IN_DATABASE,
  INTEGRATED_PACK_NOT_IN_MCU_PACKS_FOLDER
}
