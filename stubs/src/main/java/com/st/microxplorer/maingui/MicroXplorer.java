/* Stand-in for the host application's main class, not the real host: access to the main frame and the third-party folder. */
package com.st.microxplorer.maingui;

import java.io.File;

import javax.swing.JFrame;

/**
 * Static access to the host's main frame and settings.
 */
public final class MicroXplorer {

  private static final IMainFrame MAIN_FRAME = new IMainFrame();

  private MicroXplorer() {
  }

  /** @return the host's one main frame */
  public static IMainFrame getIMainFrame() {
    return MAIN_FRAME;
  }

  /** @return the main window, null when headless */
  public static JFrame getMainFrame() {
    return MAIN_FRAME.getRootFrame();
  }

  /**
   * @return the folder of the third-party database and of the generated pack files, setting
   *     {@code host.thirdparty} (default {@code <user.dir>/host/thirdparty/}); it ends with "/"
   */
  public static String getThirdPartyDataBaseInstallationPath() {
    String path = hostSetting("host.thirdparty", "thirdparty");
    return path.endsWith("/") ? path : path + "/";
  }

  /**
   * @param name a setting (Java system property)
   * @param folder the default's folder name under {@code <user.dir>/host}
   * @return the absolute path of the setting's value, else of its default
   */
  public static String hostSetting(String name, String folder) {
    return new File(System.getProperty(name, System.getProperty("user.dir") + File.separator + "host" + File.separator + folder)).getAbsolutePath();
  }
}
