/*
 * Drives the plug-in's pack tasks through getSpecificTask on one shared host: installing Base and
 * Net, following the selection in the model, checking use, setting and clearing the label,
 * refreshing compatibility, listing packs, removal, background population, forced removal and
 * filtering by MCU. Each test builds on what the previous ones installed, selected or removed, so
 * running one alone or in another order changes its result. startHost prepares the folders,
 * registers an Updater whose task 38 answer the tests can swap, starts the plug-in and opens a
 * Cortex-M4 project. dbPack and packNames read the engine database and the model for the
 * assertions.
 */
package com.st.microxplorer.plugins.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugins.thirdparty.engine.Engine;
import com.st.microxplorer.plugins.thirdparty.engine.EngineStatus;
import com.st.microxplorer.plugins.thirdparty.gui.MvcConstants;
import com.st.microxplorer.plugins.thirdparty.model.ComponentDependencyTree;
import com.st.microxplorer.plugins.thirdparty.model.DependencyResolutionStatus;
import com.st.microxplorer.plugins.thirdparty.model.DependencyStatus;
import com.st.microxplorer.plugins.thirdparty.model.ModelComponent;
import com.st.microxplorer.plugins.thirdparty.model.ModelPack;
import com.st.microxplorer.plugins.thirdparty.model.PackStatus;
import com.st.microxplorer.plugins.thirdparty.model.ThirdPartyModel;
import com.st.microxplorer.plugins.thirdparty.xml.XmlThirdPartyPack;
import com.st.microxplorer.updater.Updater;
import com.st.microxplorer.util.ApiManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pack jobs of the plug-in, through {@code getSpecificTask} as the host calls it, on the test
 * packs: Acme.Base (Utility components) and Acme.Net (Net requires Utility/Log, accepts
 * Middleware/Tls or Utility/Format, denies Middleware/LegacyNet; Cortex-M4 or M7 devices only).
 * The tests run in name order, each on the state the previous one left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ThirdPartyPackTasksTest {

  private static final String BASE = "Acme.Base.1.0.0";
  private static final String NET = "Acme.Net.1.0.0";

  /**
   * Shared by all tests; the fixed name order lets each test continue from the state the previous
   * one left in this plug-in and its model.
   */
  private static ThirdParty thirdParty;
  private static ThirdPartyModel model;
  /** The updater's answer to task 38 (compatibility). */
  private static volatile List<Object> compatibility = new ArrayList<Object>(Collections.singletonList(2));

  @BeforeClass
  public static void startHost() throws Exception {
    TestHost.setUp();
    // Added after TestHost.setUp registered a plain Updater; this one answers task 38 with the
    // current compatibility list and passes every other task to its parent.
    MicroXplorer.getIMainFrame().getMainPanel().addPlugin(new Updater() {
      @Override
      public Object getSpecificTask(int typeTask, Object paramTask) {
        return typeTask == 38 ? compatibility : super.getSpecificTask(typeTask, paramTask);
      }
    });
    // startPlugin joins the integrity check and download threads before handing back the plug-in,
    // so the first test starts after they end or time out.
    thirdParty = TestHost.startPlugin();
    model = TestHost.model;
    TestHost.newProject();
  }

  /**
   * The listener is registered before the task runs, so an event fired quickly is still caught;
   * the latch opens on the first event with that name.
   */
  private static CountDownLatch awaitEngineEvent(final String name) {
    final CountDownLatch latch = new CountDownLatch(1);
    Engine.getInstance().addPropertyChangeListener(e -> {
      if (name.equals(e.getPropertyName())) {
        latch.countDown();
      }
    });
    return latch;
  }

  /**
   * Reads the pack straight from the engine database; close runs in finally so the engine is
   * closed even when the lookup throws, and a removed pack gives null.
   */
  private static XmlThirdPartyPack dbPack(String fullName) throws Exception {
    try {
      return (XmlThirdPartyPack) Engine.getInstance().getSoftwarePack(fullName);
    } finally {
      Engine.getInstance().close();
    }
  }

  private static List<String> packNames() {
    List<String> names = new ArrayList<>();
    for (ModelPack pack : model.getAllPacks()) {
      names.add(pack.getFullName());
    }
    // Sorting lets the assertions compare against a fixed order whatever order the model keeps.
    Collections.sort(names);
    return names;
  }

  @Test
  public void task00AddsPacksToDatabaseModeFilesAndModel() throws Exception {
    // Task 0 takes the install folders and returns the failures; an empty list means both packs
    // were added.
    Object failures = thirdParty.getSpecificTask(0, Arrays.asList(TestHost.install(BASE), TestHost.install(NET)));
    assertEquals(Collections.emptyList(), failures);

    assertEquals(Arrays.asList(BASE, NET), packNames());
    assertEquals(PackStatus.DOWNLOADED, model.getPacks(NET).getPackStatus());
    assertTrue(new File(TestHost.folder("thirdparty", NET), NET + "_Modes.xml").isFile());
    assertTrue(new File(TestHost.folder("thirdparty", BASE), BASE + "_Configs.xml").isFile());
    // dependencies were recomputed: Net's requirement of Utility/Log matches Base's component
    String log = TestHost.component(BASE, "Log", "").getId().toString();
    // The recomputed dependency is checked in the written database: Net's entry must name Log's id
    // as its external matching component.
    assertTrue(new String(Files.readAllBytes(TestHost.root.resolve("thirdparty/thirdparties_db.xml")), StandardCharsets.ISO_8859_1)
        .contains("externalMatchingCmp=\"" + log + "\""));
  }

  @Test
  public void task01ModelStatusesFollowTheSelection() throws Exception {
    ModelComponent net = TestHost.component(NET, "Net", "");
    ModelComponent log = TestHost.component(BASE, "Log", "");
    ModelComponent tls = TestHost.component(NET, "Tls", "");
    ModelComponent legacy = TestHost.component(NET, "LegacyNet", "");
    // Statuses are refreshed while nothing is selected, so the first one reflects only where
    // matches exist: Log in Base, Tls in Net.
    model.refresh(MvcConstants.PACK_REMOVED_CTE);
    assertEquals("Log is in another pack, Tls in this one", DependencyStatus.OK_WITH_INTERNAL_OR_EXTERNAL,
        net.getDependencyStatus());

    // Trace: with Log selected Tls is still missing, so not OK; with Tls too, OK; with Log
    // cleared, OK_WITH_EXTERNAL since the missing one lives in Base. Log is selected again because
    // later steps need it.
    model.changeComponentState(log.getId(), true);
    assertFalse("one accepted component is still missing", net.getDependencyStatus() == DependencyStatus.OK);
    model.changeComponentState(tls.getId(), true);
    assertEquals(DependencyStatus.OK, net.getDependencyStatus());
    model.changeComponentState(log.getId(), false);
    assertEquals(DependencyStatus.OK_WITH_EXTERNAL, net.getDependencyStatus());
    model.changeComponentState(log.getId(), true);

    assertTrue(legacy.isEnabled());
    // Selecting Net disables LegacyNet, the component Net denies.
    model.changeComponentState(net.getId(), true);
    assertFalse("Net denies LegacyNet", legacy.isEnabled());

    ComponentDependencyTree tree = model.getDependencyTree(net.getId(), true);
    assertEquals(DependencyResolutionStatus.SOLVED, tree.getRoot().getStatus());
    List<String> kinds = new ArrayList<>();
    for (ComponentDependencyTree.Node node : tree.getRoot().getChildren()) {
      kinds.add(node.getKind());
    }
    // The root's children follow the expression: the require of Utility/Log, the accept group with
    // an empty kind, then the deny.
    assertEquals(Arrays.asList("require", "", "deny"), kinds);
    // The solution takes Log, Tls and Base's Format variant Long, the other accepted choice, but
    // not the denied LegacyNet.
    assertTrue(tree.getSolutionIds().containsAll(Arrays.asList(log.getId(), tls.getId(),
        TestHost.component(BASE, "Format", "Long").getId())));
    assertFalse(tree.getSolutionIds().contains(legacy.getId()));

    // a pack installed meanwhile leaves the statuses of the selection as they were
    thirdParty.getSpecificTask(0, Collections.singletonList(TestHost.install("Acme.Net.2.0.0")));
    assertEquals(DependencyStatus.OK, net.getDependencyStatus());
    assertTrue("its API is known", ApiManager.getInstance().apiExists("Middleware", "Socket", "1.0.0"));
    Long net2 = TestHost.component("Acme.Net.2.0.0", "Net", "").getId();
    // Task 7 removes Net 2.0.0 again, so the next tests see only the 1.0.0 packs.
    thirdParty.getSpecificTask(7, Collections.singletonList("Acme.Net.2.0.0"));
    assertNull("a removed pack's components go with it", model.getComponent(net2));
  }

  @Test
  public void task02PackInUse() {
    // Task 6 takes vendor, name and version as separate items: 1 for Net 1.0.0, whose Net
    // component is selected, 0 for the removed 2.0.0.
    assertEquals(1, thirdParty.getSpecificTask(6, Arrays.asList("Acme", "Net", "1.0.0")));
    assertEquals(0, thirdParty.getSpecificTask(6, Arrays.asList("Acme", "Net", "2.0.0")));
  }

  @Test
  public void task03MadeForLabelIsSetAndRemoved() throws Exception {
    // Task 8 maps a pack name to a version; the label appears in both the database pack and the
    // model component, and task 9 clears it from both.
    thirdParty.getSpecificTask(8, Collections.singletonMap(NET, "6.1.0"));
    assertTrue(dbPack(NET).hasLabelModeForSTM32());
    assertTrue(TestHost.component(NET, "Net", "").hasLabel());
    assertEquals("6.1.0", TestHost.component(NET, "Net", "").getLabelVersion());
    thirdParty.getSpecificTask(9, Collections.singletonList(NET));
    assertFalse(dbPack(NET).hasLabelModeForSTM32());
    assertFalse(TestHost.component(NET, "Net", "").hasLabel());
  }

  @Test
  public void task04CompatibilityFlagsAreRefreshed() throws Exception {
    assertTrue(model.getPacks(BASE).isCompatible());
    // Swapping the list changes what the Updater answers to task 38; task 14 reads it again, so 23
    // makes Base incompatible and 10 makes it compatible again.
    compatibility = new ArrayList<Object>(Collections.singletonList(23));
    thirdParty.getSpecificTask(14, null);
    assertFalse(model.getPacks(BASE).isCompatible());
    compatibility = new ArrayList<Object>(Collections.singletonList(10));
    thirdParty.getSpecificTask(14, null);
    assertTrue(model.getPacks(BASE).isCompatible());
  }

  @Test
  public void task05AllPacksWithNewItems() {
    // Given an empty list, task 10 still returns both installed packs by full name.
    List<?> packs = (List<?>) thirdParty.getSpecificTask(10, new ArrayList<XmlThirdPartyPack>());
    assertEquals(2, packs.size());
    assertTrue(packs.containsAll(Arrays.asList(BASE, NET)));
  }

  @Test
  public void task06RemovalOfAListMarksPacksNotDownloaded() throws Exception {
    // Task 1 with a list keeps Net known but marks it not downloaded in the model and in the
    // database's populate field, and task 5 then lists it for download.
    assertEquals(Collections.emptyList(), thirdParty.getSpecificTask(1, Collections.singletonList(NET)));
    assertEquals(PackStatus.NOT_DOWNLOADED, model.getPacks(NET).getPackStatus());
    assertEquals("PackNotDownloaded", dbPack(NET).getPopulate());
    assertEquals("task 5 lists the packs to download again", Collections.singletonList(NET),
        thirdParty.getSpecificTask(5, null));

    assertTrue(TestHost.folder("thirdparty", BASE).isDirectory());
    // Given one name instead of a list, task 1 also deletes the pack's thirdparty folder; an
    // unknown name comes back as one failure.
    assertEquals(Collections.emptyList(), thirdParty.getSpecificTask(1, BASE));
    assertEquals(1, ((List<?>) thirdParty.getSpecificTask(1, "Acme.Nope.1.0.0")).size());
    assertEquals(PackStatus.NOT_DOWNLOADED, model.getPacks(BASE).getPackStatus());
    assertFalse("one pack removed by name loses its folder", TestHost.folder("thirdparty", BASE).exists());
  }

  @Test
  public void task07PopulateRunsInTheBackgroundAndEndsInTheModel() throws Exception {
    // The latch is set before task 3 starts, so the end event of a fast thread still counts.
    CountDownLatch populated = awaitEngineEvent("endPopulateThread");
    String pdsc = new File(TestHost.folder("server", "Acme.Net.2.0.0"), "Acme.Net.pdsc").getPath();
    // Task 3 returns SUCCESS while population goes on in a background thread; Net 2.0.0 is read
    // from the model only after the end event, and it is not downloaded.
    assertEquals(EngineStatus.SUCCESS,
        thirdParty.getSpecificTask(3, Collections.singletonList(pdsc)));
    assertTrue(populated.await(20, TimeUnit.SECONDS));
    assertNotNull(model.getPacks("Acme.Net.2.0.0"));
    assertFalse(model.getPacks("Acme.Net.2.0.0").isDownloaded());
  }

  @Test
  public void task08ForcedRemovalDropsThePack() throws Exception {
    // Task 7 removes Net from the model, the database and its thirdparty folder, where task 1 only
    // marked it not downloaded.
    assertEquals(Collections.emptyList(), thirdParty.getSpecificTask(7, Collections.singletonList(NET)));
    assertFalse(packNames().contains(NET));
    assertNull(dbPack(NET));
    assertFalse(TestHost.folder("thirdparty", NET).exists());
  }

  @Test
  public void task09PacksAreFilteredByTheMcuDevices() throws Exception {
    // A Cortex-M0 project hides Net 2.0.0, which accepts only M4 or M7; with a Cortex-M7 project
    // it shows again. Net 1.0.0 no longer appears after the forced removal.
    MxSystem.getMxSystem().startNewProject("STM32F030F4Px", "STM32F0", "STM32F030", Collections.singletonList("Cortex-M0"));
    assertEquals("Net accepts Cortex-M4 and M7 only", Collections.singletonList(BASE), packNames());
    MxSystem.getMxSystem().startNewProject("STM32H743ZITx", "STM32H7", "STM32H743", Collections.singletonList("Arm Cortex-M7"));
    assertEquals(Arrays.asList(BASE, "Acme.Net.2.0.0"), packNames());
  }
}
