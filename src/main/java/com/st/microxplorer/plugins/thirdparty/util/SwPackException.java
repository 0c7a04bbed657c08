package com.st.microxplorer.plugins.thirdparty.util;

import com.st.microxplorer.plugins.thirdparty.engine.EngineStatus;

/**
 * A software pack operation that failed, with the pack it concerns (may be null) and the status.
 */
public class SwPackException extends Exception {
  private static final long serialVersionUID = 1L;

  public final String pack;
  public final EngineStatus status;

  public SwPackException(EngineStatus status) {
    this(null, status);
  }

  public SwPackException(String packName, EngineStatus status) {
    // With a pack name the message is the name, ": " and the status message; without one it is the
    // status message alone.
    super(packName == null ? status.message : packName + ": " + status.message);
    this.pack = packName;
    this.status = status;
  }
}
