package com.st.microxplorer.plugins.thirdparty;

/**
 * No-op implementation of ThirdPartyMcuManagerInterface, used when there is no MCU.
 */
public class EmptyThirdPartyMcuManager implements ThirdPartyMcuManagerInterface {
  private static EmptyThirdPartyMcuManager instance = null;

  /**
   * Private, so getInstance is the only way to obtain one.
   */
  private EmptyThirdPartyMcuManager() {

  }

  /**
   * Both methods do nothing, so callers can call them whatever the MCU state.
   */
  @Override
  public void setSemaphores() {

  }

  @Override
  public void resetSemaphores() {

  }

  /**
   * Lazily creates a single shared instance.
   */
  public static EmptyThirdPartyMcuManager getInstance() {
    if (instance == null) {
      instance = new EmptyThirdPartyMcuManager();
    }
    return instance;
  }
}
