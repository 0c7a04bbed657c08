/* Stand-in for the host application's main frame, not the real host: its panel and its window. */
package com.st.microxplorer.maingui;

import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;

/**
 * The host's main frame: the main panel with the plug-ins, and the window, made when first asked
 * for and only when a display is there.
 */
public class IMainFrame {

  private final MainPanel mainPanel = new MainPanel();
  private JFrame rootFrame;

  /** @return the main panel */
  public MainPanel getMainPanel() {
    return mainPanel;
  }

  /** @return the main window, null when headless */
  public synchronized JFrame getRootFrame() {
    if (rootFrame == null && !GraphicsEnvironment.isHeadless()) {
      rootFrame = new JFrame("Host");
    }
    return rootFrame;
  }
}
