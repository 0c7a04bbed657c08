package com.st.microxplorer.plugins.thirdparty;

import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugins.thirdparty.model.ModelComponent;
import com.st.microxplorer.plugins.thirdparty.model.ThirdPartyModel;
import com.st.microxplorer.plugins.thirdparty.model.tree.ComponentTree;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Test helper of the lifecycle tests: starts the plug-in as the host does, on the test packs, with
 * a model the test can read, and records the events the plug-in fires.
 */
final class Lifecycle {
  /** Names and new values of the events fired through MxSystem, in order. */
  static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());

  static Path root;
  static ThirdParty plugin;
  static ThirdPartyModel model;

  private Lifecycle() {
  }

  /**
   * Sets the host up (test packs on the server, plus those of src/test/resources/lifecycle), installs
   * the given packs, then starts the plug-in.
   */
  static void start(String... installed) throws Exception {
    host(installed);
    startPlugin();
  }

  /** Sets the host up and installs the given packs, without the plug-in. */
  static void host(String... installed) throws Exception {
    root = TestHost.setUp();
    File server = root.resolve("server").toFile();
    FileUtils.copyDirectory(new File(Lifecycle.class.getResource("/lifecycle/Acme").toURI()), new File(server, "Acme"));
    for (String pack : installed) {
      TestHost.install(pack);
    }
  }

  /** Starts the plug-in, waits for its integrity check and gives it a model the test can read. */
  static void startPlugin() throws Exception {
    MxSystem.getMxSystem().addPropertyChangeListener(e -> EVENTS.add(e.getPropertyName() + " " + e.getNewValue()));
    plugin = TestHost.startPlugin();
    model = TestHost.model;
  }

  /** Starts a new project on a Cortex-M4 MCU. */
  static void newProject() {
    MxSystem.getMxSystem().startNewProject("STM32F407VGTx", "STM32F4", "STM32F407", Arrays.asList("Cortex-M4"));
  }

  /** Runs task 12 and waits for the check and its repairs. */
  static void check() throws InterruptedException {
    plugin.getSpecificTask(12, null);
    TestHost.awaitThreads();
  }

  /** @return the model component of that pack and group (first variant), null when none */
  static ModelComponent component(String pack, String group) {
    for (ComponentTree tree : model.getComponents()) {
      for (ModelComponent component : tree.getLeaves()) {
        if (component.getPack().getFullName().equals(pack) && component.getGroup().equals(group)) {
          return component;
        }
      }
    }
    return null;
  }

  /** Selects or deselects a component in the model, then applies the change (task 13). */
  static void apply(String pack, String group, boolean selected) {
    model.changeComponentState(component(pack, group).getId(), selected);
    plugin.getSpecificTask(13, null);
  }

  /** @return the events fired since the last call, as "name newValue" */
  static List<String> events() {
    synchronized (EVENTS) {
      List<String> copy = new ArrayList<>(EVENTS);
      EVENTS.clear();
      return copy;
    }
  }

  /** @return the folder of a pack, under the root ("repository", "server", "thirdparty"...) */
  static File folder(String where, String pack) {
    String[] parts = pack.split("\\.", 3);
    return root.resolve(where).resolve(parts[0]).resolve(parts[1]).resolve(parts[2]).toFile();
  }
}
