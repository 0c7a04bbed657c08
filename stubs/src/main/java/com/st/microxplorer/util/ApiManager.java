/* Stand-in for the host application's API registry, not the real host: the pack APIs and the selected ones. */
package com.st.microxplorer.util;

import com.st.components.pdscmanager.xml.apis.Api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The APIs that software packs declare, by class, group and version, with the packs that declare
 * each.
 */
public final class ApiManager {

  private static final Logger LOGGER = Logger.getLogger(ApiManager.class);
  private static final ApiManager INSTANCE = new ApiManager();

  private final Map<String, Set<String>> packsByApi = new HashMap<>();

  private ApiManager() {
  }

  /** @return the one registry */
  public static ApiManager getInstance() {
    return INSTANCE;
  }

  private static String key(String cClass, String group, String apiVersion) {
    return cClass + ":" + group + ":" + apiVersion;
  }

  /** Forgets every API. */
  public synchronized void clear() {
    packsByApi.clear();
  }

  /**
   * @param api the API
   * @param packFullName the pack that declares it
   */
  public synchronized void registerApi(Api api, String packFullName) {
    String key = key(api.getCClass(), api.getGroup(), api.getCapiversion());
    packsByApi.computeIfAbsent(key, k -> new HashSet<>()).add(packFullName);
    LOGGER.debug("API " + key + " registered by " + packFullName);
  }

  /**
   * Removes the API of a pack; the API goes when no pack declares it any more.
   * @param api the API
   * @param packFullName the pack that declared it
   */
  public synchronized void removeApi(Api api, String packFullName) {
    String key = key(api.getCClass(), api.getGroup(), api.getCapiversion());
    Set<String> packs = packsByApi.get(key);
    if (packs != null) {
      packs.remove(packFullName);
      if (packs.isEmpty()) {
        packsByApi.remove(key);
      }
    }
  }

  /**
   * @param cClass the API class
   * @param group the API group
   * @param apiVersion the API version
   * @return true when a pack declares that API
   */
  public synchronized boolean apiExists(String cClass, String group, String apiVersion) {
    return packsByApi.containsKey(key(cClass, group, apiVersion));
  }

  /**
   * Selects an API for the project; the stand-in host generates no code, so it only logs it.
   * @param cClass the API class
   * @param group the API group
   * @param apiVersion the API version
   */
  public synchronized void selectApi(String cClass, String group, String apiVersion) {
    LOGGER.debug("API selected: " + key(cClass, group, apiVersion));
  }
}
