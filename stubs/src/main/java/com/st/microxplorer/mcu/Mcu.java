/* Stand-in for the host application's MCU, not the real host: the chosen MCU, its middlewares and its third-party IPs. */
package com.st.microxplorer.mcu;

import com.st.microxplorer.util.LogicalParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The MCU of the project: name, family, sub-family, cores, TrustZone flag, middlewares with their
 * modes, and the third-party IPs, one {@link ThirdPartySw} per pack full name. The host keeps one
 * object for the program's life and refills it for each project.
 */
public class Mcu {

  private static final Logger LOGGER = Logger.getLogger(Mcu.class);

  private String name = "";
  private String family = "";
  private String subFamily = "";
  private final List<String> cores = new ArrayList<>();
  private boolean trustZone;
  private final Map<String, Middleware> middlewares = new LinkedHashMap<>();
  private final Map<String, ThirdPartySw> thirdParties = new LinkedHashMap<>();
  private final LogicalParser parser = new LogicalParser(this);

  /**
   * Makes this the MCU of a new project, without middlewares, third-party IPs nor TrustZone.
   * @param mcuName the MCU name
   * @param mcuFamily the family
   * @param mcuSubFamily the sub-family
   * @param mcuCores the cores
   */
  public synchronized void refill(String mcuName, String mcuFamily, String mcuSubFamily, List<String> mcuCores) {
    name = mcuName;
    family = mcuFamily;
    subFamily = mcuSubFamily;
    cores.clear();
    cores.addAll(mcuCores);
    trustZone = false;
    middlewares.clear();
    thirdParties.clear();
  }

  /** @return the MCU name */
  public String getName() {
    return name;
  }

  /** @return the family */
  public String getFamily() {
    return family;
  }

  /** @return the sub-family */
  public String getMcuSubFamily() {
    return subFamily;
  }

  /** @return the cores */
  public List<String> getCores() {
    return new ArrayList<>(cores);
  }

  /** @return true when TrustZone is enabled */
  public boolean getTrustZoneEnable() {
    return trustZone;
  }

  /**
   * @param on true to enable TrustZone
   */
  public void setTrustZoneEnable(boolean on) {
    trustZone = on;
  }

  /** @return the parser of conditions on this MCU */
  public LogicalParser getParser() {
    return parser;
  }

  // ----- middlewares

  /**
   * Adds a middleware with its modes, all unset.
   * @param mwName the middleware name
   * @param modes its mode names
   */
  public synchronized void addMiddleware(String mwName, List<String> modes) {
    Middleware middleware = new Middleware(mwName);
    for (String mode : modes) {
      new Mode(mode, middleware.fatherMode);
    }
    middlewares.put(mwName, middleware);
  }

  /**
   * Sets or unsets a middleware mode.
   * @param mwName the middleware name
   * @param mode the mode name
   * @param on true to set it
   * @return false when the MCU has no such middleware or mode
   */
  public synchronized boolean setModeEnabled(String mwName, String mode, boolean on) {
    Middleware middleware = middlewares.get(mwName);
    Mode found = middleware == null ? null : middleware.fatherMode.getSubMode(mode);
    if (found == null) {
      LOGGER.warn("No mode " + mwName + ":" + mode);
      return false;
    }
    found.setEnabled(on);
    return true;
  }

  /** @return the middleware names */
  public synchronized List<String> getMiddlewares() {
    return new ArrayList<>(middlewares.keySet());
  }

  // ----- IPs

  /**
   * @param ipName a pack full name or a middleware name
   * @return that IP, null when absent
   */
  public synchronized IP getIP(String ipName) {
    IP ip = thirdParties.get(ipName);
    return ip != null ? ip : middlewares.get(ipName);
  }

  /**
   * @param ipName a middleware name, compared ignoring case
   * @return that middleware, null when absent
   */
  public synchronized IP getIpByName(String ipName) {
    for (Middleware middleware : middlewares.values()) {
      if (middleware.getName().equalsIgnoreCase(ipName)) {
        return middleware;
      }
    }
    return null;
  }

  /**
   * Builds the IP of a pack, from its mode file, without adding it.
   * @param packFullName Vendor.Name.Version
   * @return the new IP
   */
  public ThirdPartySw createThirdParty(String packFullName) {
    return new ThirdPartySw(packFullName);
  }

  /**
   * Adds the IP of a pack; an IP already there is kept.
   * @param packFullName Vendor.Name.Version
   * @return the IP of that pack in the MCU
   */
  public synchronized IP addThirdParty(String packFullName) {
    ThirdPartySw ip = thirdParties.get(packFullName);
    if (ip == null) {
      ip = new ThirdPartySw(packFullName);
      thirdParties.put(packFullName, ip);
    }
    return ip;
  }

  /**
   * Adds an IP built before, replacing one of the same name.
   * @param sw the IP
   */
  public synchronized void pushThirdParty(ThirdPartySw sw) {
    thirdParties.put(sw.getName(), sw);
  }

  /**
   * @param ipName a pack full name
   * @return true when its IP was removed
   */
  public synchronized boolean removeThirdParty(String ipName) {
    return thirdParties.remove(ipName) != null;
  }

  /** @return the third-party IPs, a copy */
  public synchronized List<ThirdPartySw> getThirdParties() {
    return new ArrayList<>(thirdParties.values());
  }

  /** @return the names of the third-party IPs, a copy */
  public synchronized List<String> getAllThirdPartyIp() {
    return new ArrayList<>(thirdParties.keySet());
  }

  @Override
  public String toString() {
    return name + " (" + family + ", " + subFamily + ", " + String.join(",", cores)
        + (trustZone ? ", TrustZone" : "") + ") middlewares " + middlewares.keySet()
        + " third parties " + thirdParties.keySet();
  }
}
