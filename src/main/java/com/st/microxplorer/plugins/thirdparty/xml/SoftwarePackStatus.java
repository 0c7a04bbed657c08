package com.st.microxplorer.plugins.thirdparty.xml;

/**
 * Populate state of a pack in the thirdparty database.
 */
public enum SoftwarePackStatus {
  NOT_DOWNLOADED,
  MUST_BE_DOWNLOADED,
  DOWNLOADED,
  DOWNLOADED_WITH_IPMODE_IPCONFIG,
  ERROR
}
