/* Stand-in for the host application's pack updater plug-in, not the real host: a pack repository and a pack server that are local folders. */
package com.st.microxplorer.updater;

import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugin.PluginView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * The "Updater" plug-in: installs packs from the server folder (setting {@code host.server},
 * default {@code <user.dir>/host/server}) into the repository (setting {@code host.repository},
 * default {@code <user.dir>/host/repository}); a pack Vendor.Name.Version is the folder
 * {@code <Vendor>/<Name>/<Version>/} holding a .pdsc file. Tasks: 21 pack state (1 installed, or
 * integrated: its .vpdsc in the host database's {@code mcu/packs}; 0 only on the server, 9
 * neither), 23 repository path, 24 pack folder in the repository, 25 install a pack and hand it
 * to the ThirdParty plug-in (its task 0), 38 compatibility (setting
 * {@code host.compatibility.<Vendor.Name.Version>}, e.g. {@code 23} or {@code 24,1.0.0,2.0.0}:
 * the code, then its version strings; [2], nothing known, without it).
 */
public class Updater extends PluginView {

  private static final Logger LOGGER = Logger.getLogger(Updater.class);

  private static File packFolder(String root, String packFullName) {
    String[] parts = packFullName.split("\\.", 3);
    if (parts.length < 3) {
      return null;
    }
    return new File(root, parts[0] + File.separator + parts[1] + File.separator + parts[2]);
  }

  private static boolean holdsPdsc(File folder) {
    File[] pdsc = folder == null ? null : folder.listFiles((dir, name) -> name.endsWith(".pdsc"));
    return pdsc != null && pdsc.length > 0;
  }

  @Override
  public Object getSpecificTask(int typeTask, Object paramTask) {
    String repository = MicroXplorer.hostSetting("host.repository", "repository");
    String server = MicroXplorer.hostSetting("host.server", "server");
    switch (typeTask) {
      case 21:
        if (holdsPdsc(packFolder(repository, (String) paramTask))
            || Paths.get(MxSystem.getDataBasePath(), "mcu", "packs", paramTask + ".vpdsc").toFile().isFile()) {
          return 1;
        }
        return holdsPdsc(packFolder(server, (String) paramTask)) ? 0 : 9;
      case 23:
        return repository;
      case 24:
        File folder = packFolder(repository, (String) paramTask);
        return folder == null ? repository + File.separator : folder.getPath() + File.separator;
      case 25:
        return install((String) paramTask, server, repository);
      case 38:
        String[] answer = System.getProperty("host.compatibility." + paramTask, "2").split(",");
        List<Object> compatibility = new ArrayList<Object>(Arrays.asList(answer));
        compatibility.set(0, Integer.valueOf(answer[0].trim()));
        return compatibility;
      default:
        LOGGER.warn("Unsupported Updater task " + typeTask);
        return null;
    }
  }

  private Object install(String pack, String server, String repository) {
    File source = packFolder(server, pack);
    if (!holdsPdsc(source)) {
      LOGGER.error("Pack not on the server: " + pack);
      return null;
    }
    File target = packFolder(repository, pack);
    try {
      FileUtils.copyDirectory(source, target);
    } catch (IOException e) {
      LOGGER.error("Cannot install " + pack + ": " + e.getMessage());
      return null;
    }
    LOGGER.info("Installed " + pack + " in " + target);
    PluginView thirdParty = MicroXplorer.getIMainFrame().getMainPanel().getPlugin("ThirdParty");
    if (thirdParty == null) {
      LOGGER.warn("No ThirdParty plug-in to add " + pack);
      return null;
    }
    return thirdParty.getSpecificTask(0, new ArrayList<>(Collections.singletonList(target.getPath())));
  }

  @Override
  public String getName() {
    return "Updater";
  }
}
