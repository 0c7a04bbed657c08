package com.st.microxplorer.plugins.thirdparty;

import com.st.microxplorer.plugin.PluginView;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Requests from the Updater plug-in the packs that a loaded project uses and that are missing, one
 * download request (Updater task 25) per pack.
 */
public class ThirdPartyDownloadManager implements ThirdPartyDownloadManagerInterface {

  private static final Logger LOGGER = Logger.getLogger(ThirdPartyDownloadManager.class);

  private final PluginView updater;

  /**
   * @param updater the Updater plug-in that downloads the packs
   */
  public ThirdPartyDownloadManager(PluginView updater) {
    this.updater = updater;
  }

  /**
   * Requests each missing pack; a failed request is logged and the next pack is still requested.
   *
   * @param packNames full names (Vendor.Name.Version) of the missing packs; may be null or empty
   */
  @Override
  public void loadMissings(List<String> packNames) {
    // Null means nothing to request; an empty list runs the loop zero times.
    if (packNames == null) {
      return;
    }
    for (String packName : packNames) {
      // Any exception, runtime ones included, is caught per pack. Only its message is logged.
      try {
        LOGGER.info("Request missing pack: " + packName);
        // The pack name is passed on exactly as given.
        updater.getSpecificTask(25, packName);
      } catch (Exception e) {
        LOGGER.error("Cannot request missing pack " + packName + ": " + e.getMessage());
      }
    }
  }
}
