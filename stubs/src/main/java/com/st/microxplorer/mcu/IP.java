/* Stand-in for the host application's IP base class, not the real host: an IP of the MCU has a name. */
package com.st.microxplorer.mcu;

/**
 * An IP of the MCU: a middleware or a third-party software pack.
 */
public class IP {

  private final String name;

  /**
   * @param name the IP name
   */
  public IP(String name) {
    this.name = name;
  }

  /** @return the IP name */
  public String getName() {
    return name;
  }
}
