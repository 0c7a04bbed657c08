package com.st.microxplorer.plugins.thirdparty;

import java.util.List;

/**
 * Requests the packs that a loaded project uses and that are not installed.
 */
public interface ThirdPartyDownloadManagerInterface {
  /**
   * @param packNames full names (Vendor.Name.Version) of the missing packs; may be null or empty
   */
  void loadMissings(List<String> packNames);
}
