package com.st.microxplorer.plugins.thirdparty.util;

import com.st.microxplorer.plugins.thirdparty.engine.EngineStatus;

/**
 * An engine request that cannot be carried out, with the status that tells why.
 */
public class EngineException extends Exception {
  private static final long serialVersionUID = 1L;

  public final EngineStatus status;

  public EngineException(EngineStatus status) {
    // The message is the status message; the status itself is kept for callers to branch on.
    super(status.message);
    this.status = status;
  }
}
