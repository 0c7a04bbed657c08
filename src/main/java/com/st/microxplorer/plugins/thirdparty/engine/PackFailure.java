/*
 * Turns a failed pack request into a pair of pack name and reason text, built from a plain string,
 * an EngineStatus or an exception. The generic exception form tries the known exception types in
 * turn and uses "?" wherever no pack name is available.
 */
package com.st.microxplorer.plugins.thirdparty.engine;

import com.st.microxplorer.plugins.thirdparty.util.EngineException;
import com.st.microxplorer.plugins.thirdparty.util.SwPackException;

/**
 * A pack request that failed: the pack it concerns and the reason, as reported to the host.
 */
public class PackFailure {
  /**
   * Pack name reported when the failure carries no pack of its own.
   */
  private static final String UNKNOWN_PACK = "?";

  public final String pack;
  public final String reason;

  private PackFailure(String pack, String reason) {
    this.pack = pack;
    this.reason = reason;
  }

  public static PackFailure create(String pack, String reason) {
    return new PackFailure(pack, reason);
  }

  /**
   * The reason is the status's readable message, not its numeric code.
   */
  public static PackFailure create(String pack, EngineStatus status) {
    return new PackFailure(pack, status.message);
  }

  public static PackFailure create(SwPackException e) {
    return new PackFailure(e.pack == null ? UNKNOWN_PACK : e.pack, e.status.message);
  }

  public static PackFailure create(PackLoader.PackLoaderException e) {
    return new PackFailure(e.target, e.type.detail);
  }

  /**
   * Dispatches to the form that fits the exception's real type.
   */
  public static PackFailure create(Exception e) {
    if (e instanceof SwPackException) {
      return create((SwPackException) e);
    }
    if (e instanceof PackLoader.PackLoaderException) {
      return create((PackLoader.PackLoaderException) e);
    }
    if (e instanceof EngineException) {
      return create(UNKNOWN_PACK, ((EngineException) e).status);
    }
    // A null message falls back to the exception's class name, so this form never yields a null
    // reason.
    String message = e.getMessage();
    return new PackFailure(UNKNOWN_PACK, message == null ? e.getClass().getName() : message);
  }
}
