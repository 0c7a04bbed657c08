package com.st.microxplorer.plugins.thirdparty.engine;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Downloads the listed packs through the engine on a background thread, then runs the given
 * callback (the engine runs it whatever the outcome).
 */
public class DownloadThirdPartyThread extends Thread {

  private static final Logger LOGGER = Logger.getLogger(DownloadThirdPartyThread.class);

  /**
   * Private copy, so the list downloaded is fixed when the thread is built.
   */
  private final List<String> packsToDownload;

  private final Runnable onEnd;

  /**
   * @param packNames full names (Vendor.Name.Version) of the packs to download
   * @param onEnd run once the downloads end
   */
  public DownloadThirdPartyThread(final List<String> packNames, final Runnable onEnd) {
    // Copied so later changes to the caller's list do not affect the run.
    this.packsToDownload = new ArrayList<>(packNames);
    this.onEnd = onEnd;
  }

  @Override
  public void run() {
    LOGGER.debug("Starting download Thread: " + packsToDownload);
    // onEnd is handed to the engine, which runs it; running it again after this call would run it
    // twice.
    Engine.getInstance().downloadSoftwarePack(packsToDownload, onEnd);
    LOGGER.debug("Ending download Thread");
  }
}
