/*
 * Populates third-party packs on a background thread, one PDSC file name at a time, through the
 * engine. The names of the packs that succeed are collected, and once the loop ends the engine is
 * closed, its dependencies are updated, and it is told which packs were populated.
 */
package com.st.microxplorer.plugins.thirdparty.engine;

import com.st.microxplorer.plugins.thirdparty.util.SwPackException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PopulateThirdPartyThread extends Thread {

  private static final Logger LOGGER = Logger
      .getLogger(PopulateThirdPartyThread.class.getName());
  private final Engine engine;

  private final List<String> packsToPopulate;

  public PopulateThirdPartyThread(final Engine engine,
      final List<String> packsToPopulate) {
    super();
    this.engine = engine;
    // The list is copied, so later changes to the caller's list do not affect this run.
    this.packsToPopulate = new ArrayList<>(packsToPopulate);
  }

  @Override
  public void run() {
    LOGGER.debug("Starting populate Thread");
    final List<String> packNames = new ArrayList<>();
    // With an empty list the thread does nothing, and the engine is neither updated nor notified.
    if (!packsToPopulate.isEmpty()) {
      try {
        for (String pdscFileName : packsToPopulate) {
          populatePackAndRegisterIfSuccess(pdscFileName, packNames);
        }
        LOGGER.info("Ending populate Thread");

      } catch (Exception ex) {
        LOGGER.error("Unexpected exception PopulateThirdPartyThread Thread"
            + ex.getMessage());
      } finally {
        engine.close();
        engine.updateDependency();
        engine.close();
        // Only the names gathered before any early exit are reported.
        engine.notifyPacksPopulatedByThread(packNames);
        engine.setMainStatus(0);
      }
    }

  }

  /**
   * A pack failure is logged and swallowed so the loop goes on with the next file; a name is added
   * only when doPopulateSwPack returns normally.
   */
  private void populatePackAndRegisterIfSuccess(final String pdscFileName,
      final List<String> installedPacks) {
    try {
      installedPacks.add(engine.doPopulateSwPack(pdscFileName));
    } catch (SwPackException e) {
      final String exMsg = e.getMessage();
      if ((exMsg != null) && (!exMsg.isEmpty())) {
        LOGGER.error(exMsg);
      } else {
        LOGGER.warn("Error populating pack: " + pdscFileName);
      }
      // The full stack trace is logged only at debug level.
      if (LOGGER.isDebugEnabled()) {
        StringWriter stringWriter = new StringWriter();
        e.printStackTrace(new PrintWriter(stringWriter));
        LOGGER.debug(stringWriter.toString());
      }
    } catch (PackLoader.PackLoaderException e) {
      LOGGER.warn("Error when creating pack: " + pdscFileName);
    }
  }
}
