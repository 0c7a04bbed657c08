package com.st.microxplorer.plugins.thirdparty.model;

import com.st.microxplorer.plugins.thirdparty.gui.MvcConstants;

/**
 * Pack state as the model and the view show it.
 */
public enum PackStatus {
  /**
   * Also stands for any populate string that convert does not know.
   */
  DOES_NOT_EXIST,
  NOT_DOWNLOADED,
  MUST_BE_DOWNLOADED,
  DOWNLOADED,
  DOWNLOADED_WITH_IP_MODE,
  DOWNLOADED_WITH_ERRORS;

  /**
   * @param populate the populate string of the database (MvcConstants.PACK_*), compared ignoring case
   * @return the matching status, DOES_NOT_EXIST for an unknown or null string
   */
  public static PackStatus convert(String populate) {
    // equalsIgnoreCase is called on the constant, so a null populate string does not throw and
    // ends as DOES_NOT_EXIST.
    if (MvcConstants.PACK_NOT_DOWNLOADED.equalsIgnoreCase(populate)) {
      return NOT_DOWNLOADED;
    }
    if (MvcConstants.PACK_MUST_BE_DOWNLOADED.equalsIgnoreCase(populate)) {
      return MUST_BE_DOWNLOADED;
    }
    if (MvcConstants.PACK_DOWNLOADED.equalsIgnoreCase(populate)) {
      return DOWNLOADED;
    }
    if (MvcConstants.PACK_DOWNLOADED_WITH_IPMODE.equalsIgnoreCase(populate)) {
      return DOWNLOADED_WITH_IP_MODE;
    }
    if (MvcConstants.PACK_DOWNLOADED_WITH_ERRORS.equalsIgnoreCase(populate)) {
      return DOWNLOADED_WITH_ERRORS;
    }
    return DOES_NOT_EXIST;
  }
}
