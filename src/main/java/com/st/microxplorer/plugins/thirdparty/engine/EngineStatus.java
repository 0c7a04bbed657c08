package com.st.microxplorer.plugins.thirdparty.engine;

/**
 * Result of an engine request: the numeric code handed back to the host and a readable message
 * that ends up in failures and logs.
 */
public enum EngineStatus {
  SUCCESS(0, "Success"),
  ERROR(1, "Error"),
  INVALID_PARAMETER(2, "Invalid parameter"),
  INVALID_STATE(3, "Invalid state"),
  INVALID_PACK_NAME(4, "Invalid pack name"),
  PACK_IS_MISSING(5, "Pack is missing"),
  PACK_EXISTS(6, "Pack already exists"),
  CANNOT_POPULATE_PACK(7, "Cannot populate pack"),
  CANNOT_REMOVE_PACK(8, "Cannot remove pack"),
  MISSING_UPDATER(9, "Updater is missing"),
  INTEGRITY_SET_DOWNLOAD_FAILED(10, "Cannot set the pack as downloaded"),
  INTEGRITY_RESET_DOWNLOAD_FAILED(11, "Cannot set the pack as not downloaded");

  /**
   * The host reads these codes, so an existing constant's code must not change; codes run from 0
   * to 11 without repeats.
   */
  public final int code;
  /**
   * PackFailure uses this text as the failure reason.
   */
  public final String message;

  EngineStatus(int code, String message) {
    this.code = code;
    this.message = message;
  }
}
