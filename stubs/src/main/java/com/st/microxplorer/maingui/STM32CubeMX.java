/* Stand-in for the host application's entry class, not the real host: access to the main frame. */
package com.st.microxplorer.maingui;

/**
 * Second static access to the host's main frame.
 */
public final class STM32CubeMX {

  private STM32CubeMX() {
  }

  /** @return the host's one main frame */
  public static IMainFrame getIMainFrame() {
    return MicroXplorer.getIMainFrame();
  }
}
