/*
 * Loads a test pack description, feeds its conditions and components to a ConditionMgr, and checks
 * the dependency expressions and device lists the manager builds. The setup runs before each test
 * on a new manager. It indexes the required components by "Cclass:Cgroup" to the numeric ids the
 * manager assigns, and the offered components by Cgroup to their expression strings. The tests
 * then rebuild each expected expression from those ids instead of fixed numbers.
 */
package com.st.ipmodeconfigmanager.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.st.components.pdscmanager.xml.PdscPackages;
import com.st.components.pdscmanager.xml.components.Component;
import com.st.ipmodeconfigmanager.xml.FilterComponent;
import com.st.ipmodeconfigmanager.xml.FilterDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * ConditionMgr on a pack whose conditions use every kind of element, driven in the order
 * PackLoader uses.
 */
public class ConditionMgrTest {

  private ConditionMgr manager;
  /** Dependency id by "Cclass:Cgroup". */
  private final Map<String, Long> ids = new HashMap<>();
  /** Dependency expression by offered Cgroup. */
  private final Map<String, String> expressions = new HashMap<>();

  @Before
  public void load() {
    final PdscPackages pack = new PdscPackages();
    assertTrue(pack.readFile(
        getClass().getResource("/conditions/Test.Conditions.pdsc").getPath(), 0));
    manager = new ConditionMgr();
    // The condition lists are set up before any component is added. The generate and compute calls
    // come only after every component has been registered both as an offer and as a reference.
    manager.initLists(pack.getConditionList());
    for (Component component : pack.getComponentList(true)) {
      manager.addOfferedComponent(component);
      manager.addComponentReference(component);
    }
    manager.genDependencies();
    manager.genDepencenciesModel();
    manager.computeDependencies();
    for (FilterComponent dependency : manager.getRequiredFilterComponentList()) {
      ids.put(dependency.getCclass() + ":" + dependency.getCgroup(), dependency.getId());
    }
    for (FilterComponent offer : manager.getOfferedFilterComponentList()) {
      expressions.put(offer.getCgroup(), offer.getCmpDependencies());
    }
  }

  private String id(final String cclassAndGroup) {
    // ids.get returns a Long that is unboxed for Long.toString(long), so asking for a
    // Cclass:Cgroup the manager never listed throws a NullPointerException instead of returning
    // text.
    return Long.toString(ids.get(cclassAndGroup));
  }

  @Test
  public void requireAcceptDenyAndReferencesMapToTheExpression() {
    // For ids 1, 2, 3 and 4 given to Req, Alt1, Alt2 and Bad, Main would read "1 AND (2 OR 3)
    // ANDNOT 4": the required term first, then the accepted alternatives in brackets, then the
    // denied term.
    assertEquals(id("A:Req") + " AND (" + id("A:Alt1") + " OR " + id("A:Alt2") + ") ANDNOT "
        + id("A:Bad"), expressions.get("Main"));
    // a referenced condition is a bracketed group; requiring one of denies only denies its terms
    assertEquals(id("A:Req") + " AND (" + id("B:One") + " AND " + id("B:Two") + ") ANDNOT "
        + id("B:Legacy"), expressions.get("Nested"));
    // A condition that only denies yields a leading NOT instead of ANDNOT, since there is no term
    // before it.
    assertEquals("NOT " + id("B:Legacy"), expressions.get("NoLegacy"));
    // Accepted alternatives that stand alone are joined by OR without brackets.
    assertEquals(id("C:X") + " OR " + id("C:Y"), expressions.get("Either"));
    // a device alternative satisfies the accept group; device terms are no component terms
    assertEquals("", expressions.get("DeviceOrX"));
    // A component with no condition gets an empty expression, not null.
    assertEquals("", expressions.get("Free"));
  }

  @Test
  public void onlyTheDependenciesTheExpressionsUseAreListedOnce() {
    // the Tcompiler element is not compliant and the unused condition is never reached
    final List<String> listed = new ArrayList<>();
    for (FilterComponent dependency : manager.getRequiredFilterComponentList()) {
      listed.add(dependency.getCclass() + ":" + dependency.getCgroup());
    }
    // Sorting makes the check independent of the manager's listing order. A:Req feeds two
    // expressions but is expected once, and nothing from the Tcompiler element or the unused
    // condition appears.
    Collections.sort(listed);
    assertEquals("[A:Alt1, A:Alt2, A:Bad, A:Req, B:Legacy, B:One, B:Two, C:X, C:Y]",
        listed.toString());
  }

  @Test
  public void devicesOfReachedConditionsAreAcceptedOrRequiredAndInitListsStartsAfresh() {
    final List<FilterDevice> accepted = manager.getdAcceptedDeviceList();
    final List<FilterDevice> required = manager.getRequiredDeviceList();
    // Accepted devices are compared by core only, in the order the manager lists them.
    assertEquals("[Cortex-M4, Cortex-M7]", cores(accepted));
    assertEquals(1, required.size());
    assertEquals("STMicroelectronics:13", required.get(0).getVendor());

    // After initLists with an empty condition list, the manager's lists are empty. The list
    // fetched earlier still has two entries, so initLists gives the manager new lists instead of
    // clearing the ones already returned.
    manager.initLists(new ArrayList<>());
    assertTrue(manager.getdAcceptedDeviceList().isEmpty());
    assertTrue(manager.getOfferedFilterComponentList().isEmpty());
    assertEquals(2, accepted.size());
  }

  private static String cores(final List<FilterDevice> devices) {
    final List<String> cores = new ArrayList<>();
    for (FilterDevice device : devices) {
      cores.add(device.getCore());
    }
    return cores.toString();
  }
}
