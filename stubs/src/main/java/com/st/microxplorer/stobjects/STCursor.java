/* Stand-in for the host application's wait cursor helper, not the real host. */
package com.st.microxplorer.stobjects;

import java.awt.Cursor;

import javax.swing.JFrame;

/**
 * Shows and hides the wait cursor on a frame.
 */
public final class STCursor {

  private STCursor() {
  }

  /**
   * @param frame the frame, ignored when null
   */
  public static void startWaitCursor(JFrame frame) {
    if (frame != null) {
      frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }
  }

  /**
   * @param frame the frame, ignored when null
   */
  public static void stopWaitCursor(JFrame frame) {
    if (frame != null) {
      frame.setCursor(Cursor.getDefaultCursor());
    }
  }
}
