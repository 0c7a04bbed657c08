/* Stand-in for the host application's colour chart, not the real host: the colours the plug-in uses. */
package com.st.microxplorer.customgui;

import java.awt.Color;

/**
 * Named colours of the host's graphic chart.
 */
public enum STGraphicChart {
  LightBlue(new Color(60, 180, 230)),
  Black(Color.BLACK),
  VeryLightGray(new Color(230, 230, 230));

  private final Color color;

  STGraphicChart(Color color) {
    this.color = color;
  }

  /** @return the colour */
  public Color getColor() {
    return color;
  }
}
