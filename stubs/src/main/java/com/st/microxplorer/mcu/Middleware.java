/* Stand-in for the host application's middleware IP, not the real host: its modes and migration state. */
package com.st.microxplorer.mcu;

import java.util.ArrayList;
import java.util.List;

/**
 * A middleware of the MCU: one father mode named after it, whose sub modes are the middleware's
 * modes, and the state of a migration it takes part in.
 */
public class Middleware extends IP {

  /** Role of an IP in a pack migration. */
  public enum MigrationState {
    NONE, SOURCE, DESTINATION, SUCCESS, FAILED, TO_BE_ADDED, TO_BE_REMOVED
  }

  /** The father mode, named after the middleware; its sub modes are the middleware modes. */
  protected final Mode fatherMode;

  private MigrationState migrationState = MigrationState.NONE;

  /**
   * @param name the middleware name
   */
  public Middleware(String name) {
    super(name);
    fatherMode = new Mode(name, null);
  }

  /** @return the middleware modes, in their order */
  public List<Mode> getAvailableModes() {
    return new ArrayList<>(fatherMode.subModes);
  }

  /** @return the migration state, NONE for a new IP */
  public MigrationState getMigrationState() {
    return migrationState;
  }

  /**
   * @param state the new migration state
   */
  public void setMigrationState(MigrationState state) {
    migrationState = state;
  }
}
