package com.st.microxplorer.plugins.thirdparty;

/**
 * Keeps the semaphores of the third-party IPs of one MCU in step with their parameters.
 */
public interface ThirdPartyMcuManagerInterface {
  /**
   * Marks each component whose parameter value selects it.
   */
  void setSemaphores();

  /**
   * Clears every mark, whatever set it.
   */
  void resetSemaphores();
}
