package com.st.microxplorer.plugins.thirdparty;

import com.st.microxplorer.mxsystem.MxSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Test helper of the lifecycle tests: starts the plug-in (see {@link TestHost}) on the test packs
 * and those of src/test/resources/lifecycle, and records the events the plug-in fires.
 */
final class Lifecycle {
  /** Names and new values of the events fired through MxSystem, in order. */
  static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());

  private Lifecycle() {
  }

  /** Sets the host up, installs the given packs, then starts the plug-in. */
  static void start(String... installed) throws Exception {
    host(installed);
    startPlugin();
  }

  /** Sets the host up and installs the given packs, without the plug-in. */
  static void host(String... installed) throws Exception {
    File server = TestHost.setUp().resolve("server").toFile();
    // The test packs must be on the server before any of them can be installed.
    FileUtils.copyDirectory(new File(Lifecycle.class.getResource("/lifecycle/Acme").toURI()), new File(server, "Acme"));
    for (String pack : installed) {
      TestHost.install(pack);
    }
  }

  /** Starts the plug-in and records its events. */
  static void startPlugin() throws Exception {
    // Registered before start, so the events fired during start are recorded.
    MxSystem.getMxSystem().addPropertyChangeListener(e -> EVENTS.add(e.getPropertyName() + " " + e.getNewValue()));
    TestHost.startPlugin();
  }

  /** Runs task 12 and waits for the check and its repairs. */
  static void check() throws InterruptedException {
    // Task 12 runs the check on threads; awaitThreads returns once its repairs are done.
    TestHost.plugin.getSpecificTask(12, null);
    TestHost.awaitThreads();
  }

  /** Selects or deselects a component in the model, then applies the change (task 13). */
  static void apply(String pack, String group, boolean selected) {
    TestHost.model.changeComponentState(TestHost.component(pack, group, "").getId(), selected);
    // Task 13 applies the selection just changed in the model.
    TestHost.plugin.getSpecificTask(13, null);
  }

  /** @return the events fired since the last call, as "name newValue" */
  static List<String> events() {
    // Holding the list's own lock makes the copy and the clear one step, so no event is lost
    // between them.
    synchronized (EVENTS) {
      List<String> copy = new ArrayList<>(EVENTS);
      EVENTS.clear();
      return copy;
    }
  }
}
