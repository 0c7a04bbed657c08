package com.st.microxplorer.plugins.thirdparty;

import java.util.List;

/**
 * No-op implementation of ThirdPartyDownloadManagerInterface, used when there is no updater.
 */
public class EmptyThirdPartyDownloadManager implements ThirdPartyDownloadManagerInterface {
  private static EmptyThirdPartyDownloadManager instance = null;

  /**
   * Private, so getInstance is the only way to obtain one.
   */
  private EmptyThirdPartyDownloadManager() {

  }

  /**
   * Does nothing: missing packs are simply not requested.
   */
  @Override
  public void loadMissings(List<String> packNames) {

  }

  /**
   * Lazily creates a single shared instance.
   */
  public static EmptyThirdPartyDownloadManager getInstance() {
    if (instance == null) {
      instance = new EmptyThirdPartyDownloadManager();
    }
    return instance;
  }
}
