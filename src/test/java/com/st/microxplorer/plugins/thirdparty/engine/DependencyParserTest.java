/*
 * Checks DependencyParser on expressions of numeric ids joined by AND, OR, ANDNOT, NOT and
 * parentheses: the terminals it walks, when adding and removing solutions makes it resolved, how
 * malformed input fails, and the statuses it reports. Before each test the shared DependencySolver
 * is cleared and given three dependencies and one offered component, which the status and MCU
 * checks look up. Each test builds its own parsers.
 */
package com.st.microxplorer.plugins.thirdparty.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.st.ipmodeconfigmanager.xml.FilterComponent;
import com.st.microxplorer.plugins.thirdparty.model.DependencyStatus;
import com.st.microxplorer.plugins.thirdparty.util.EngineException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The dependency expression rules: traversal, require/accept/deny evaluation in nested groups,
 * malformed input, the status of unresolved expressions and the MCU check.
 */
public class DependencyParserTest {

  /**
   * The solver is one shared instance, so setUp clears it before each test; otherwise entries from
   * an earlier test would remain.
   */
  private final DependencySolver solver = DependencySolver.getInstance();

  /** Dependencies 11 (matched by 21 of the same pack), 12 (by 31 of another pack), 13 (none). */
  @Before
  public void setUp() {
    solver.clear();
    Map<Long, FilterComponent> dependencies = new HashMap<>();
    // 11 is matched by 21 in the same pack, 12 by 31 in another, 13 by nothing; ids 14 to 17 are
    // unknown to the solver.
    dependencies.put(11L, dependency(11, 21L, null));
    dependencies.put(12L, dependency(12, null, 31L));
    dependencies.put(13L, dependency(13, null, null));
    solver.initDependency(dependencies);
    // Only 21 is offered, so 31 exists as a match but is not offered; that is what makes 12 MCU
    // incompatible below.
    Map<Long, FilterComponent> offers = new HashMap<>();
    FilterComponent offer = new FilterComponent();
    offer.setId(21);
    offers.put(21L, offer);
    solver.initComponent(offers);
  }

  private static FilterComponent dependency(long id, Long internal, Long external) {
    FilterComponent dependency = new FilterComponent();
    dependency.setId(id);
    if (internal != null) {
      dependency.addInternalMatchingCmp(internal);
    }
    if (external != null) {
      dependency.addExternalMatchingCmp(external);
    }
    return dependency;
  }

  private static DependencyParser parsed(String expression) {
    DependencyParser parser = new DependencyParser(expression);
    // A parse failure fails the test here, so callers always start from a parsed tree.
    assertTrue(expression, parser.parse());
    return parser;
  }

  private static List<String> terminalIds(DependencyParser parser) {
    List<String> ids = new ArrayList<>();
    // getNextTerminal walks the leaves from left to right and returns null after the last; getId
    // gives a list, hence addAll.
    for (DependencyNode n = parser.getNextTerminal(parser.getRoot()); n != null; n = parser.getNextTerminal(n)) {
      ids.addAll(n.getId());
    }
    return ids;
  }

  @Test
  public void nestedGroupsResolveOnlyWhenEveryLevelHolds() throws EngineException {
    // Trace: 11 and 12 leave the inner AND short of 13; adding 13 resolves; removing 12 breaks it;
    // 14 fulfils the OR's other branch. 15 is denied and never added, so the ANDNOT holds
    // throughout.
    DependencyParser parser = parsed("11 AND ((12 AND 13) OR 14) ANDNOT 15");
    assertEquals(Arrays.asList("11", "12", "13", "14", "15"), terminalIds(parser));
    assertEquals(Collections.singletonList("15"), parser.getDenyComponent());

    parser.addSolution("11");
    parser.addSolution("12");
    assertFalse("13 is still missing in the inner group", parser.isResolved());
    parser.addSolution("13");
    assertTrue(parser.isResolved());
    parser.removeSolution("12");
    assertFalse(parser.isResolved());
    parser.addSolution("14");
    assertTrue("the other alternative holds", parser.isResolved());
  }

  @Test
  public void acceptNeedsOneAlternativeAndDenyBlocksWhileSolved() throws EngineException {
    // Neither 13 nor 14 is solved at first, so the OR fails until 14 is added.
    DependencyParser accept = parsed("13 OR 14");
    assertFalse(accept.isResolved());
    accept.addSolution("14");
    assertTrue("the first operand is an alternative too", accept.isResolved());

    DependencyParser deny = parsed("11 ANDNOT 15");
    assertEquals(Collections.singletonList("15"), deny.getDenyComponent());
    deny.addSolution("11");
    assertTrue(deny.isResolved());
    deny.addSolution("15");
    assertFalse(deny.isResolved());
    deny.removeSolution("15");
    assertTrue(deny.isResolved());

    // Every id after NOT or ANDNOT is listed as denied, yet the group blocks only when 16 and 17
    // are both solved.
    DependencyParser denyGroup = parsed("NOT 15 ANDNOT (16 AND 17)");
    assertTrue("denies alone hold while nothing is selected", denyGroup.isResolved());
    assertEquals(Arrays.asList("15", "16", "17"), denyGroup.getDenyComponent());
    denyGroup.addSolution("16");
    assertTrue("only both together are denied", denyGroup.isResolved());
    denyGroup.addSolution("17");
    assertFalse(denyGroup.isResolved());
  }

  @Test
  public void malformedExpressionsAreRejectedWithoutThrowing() {
    // Each case lacks an operand or bracket, joins two ids with no operator, or puts NOT after
    // AND; the failed parse leaves an unresolved parser with no terminals and throws nothing.
    for (String bad : new String[] {"11 AND", "(11 OR 12", "11 OR 12)", "11 12", "11 AND NOT 12"}) {
      DependencyParser parser = new DependencyParser(bad);
      assertFalse(bad, parser.parse());
      assertFalse(bad, parser.isResolved());
      assertNull(bad, parser.getNextTerminal(parser.getRoot()));
    }
    // The empty expression parses, is resolved and reports OK for the MCU.
    DependencyParser empty = parsed("");
    assertTrue("no dependency holds", empty.isResolved());
    assertEquals(DependencyStatus.OK, empty.getMcuStatus());
  }

  @Test
  public void removingAnUnknownDependencyThrows() {
    try {
      // Removing an id the expression lacks throws EngineException with INVALID_PARAMETER.
      parsed("11 AND 12").removeSolution("99");
      fail();
    } catch (EngineException e) {
      assertEquals(EngineStatus.INVALID_PARAMETER, e.status);
    }
  }

  @Test
  public void statusTellsWhereTheMissingComponentsAre() {
    List<String> peripherals = new ArrayList<>();
    // OK_WITH_INTERNAL when the match is in the same pack (11 via 21), OK_WITH_EXTERNAL when it is
    // in another (12 via 31), KO when a required id has none (13); an OR needs only its matched
    // branch, and the denied 12 is not counted as missing.
    assertEquals(DependencyStatus.OK_WITH_INTERNAL, parsed("11").getDependencyStatus(solver, peripherals));
    assertEquals(DependencyStatus.OK_WITH_EXTERNAL, parsed("12").getDependencyStatus(solver, peripherals));
    assertEquals(DependencyStatus.KO, parsed("11 AND 13").getDependencyStatus(solver, peripherals));
    assertEquals(DependencyStatus.OK_WITH_INTERNAL, parsed("13 OR 11").getDependencyStatus(solver, peripherals));
    assertEquals(DependencyStatus.OK_WITH_INTERNAL, parsed("11 ANDNOT 12").getDependencyStatus(solver, peripherals));

    // With 11 and 12 both unsolved, matches are needed in both places; once 11 is solved only the
    // external 12 remains.
    DependencyParser both = parsed("11 AND 12");
    assertEquals(DependencyStatus.OK_WITH_INTERNAL_OR_EXTERNAL, both.getDependencyStatus(solver, peripherals));
    assertEquals(Collections.singletonList("21"), both.getInternalMatching().get(11L));
    assertEquals(Collections.singletonList("31"), both.getExternalMatching().get(12L));
    both.addSolution("11");
    assertEquals("only 12 is still needed", DependencyStatus.OK_WITH_EXTERNAL, both.getDependencyStatus(solver, peripherals));
    // The peripherals list passed in stays empty through all these calls.
    assertTrue(peripherals.isEmpty());
  }

  @Test
  public void mcuIncompatibleOnlyWhenMatchesExistButNoneIsOffered() {
    // The only match of 12, namely 31, is not among the offered components, so the check marks it
    // MCU_INCOMPATIBLE.
    DependencyParser offeredElsewhere = parsed("12");
    offeredElsewhere.checkMcuCompatible(solver, null);
    assertEquals(DependencyStatus.MCU_INCOMPATIBLE, offeredElsewhere.getMcuStatus());

    // Not incompatible when a match is offered (11 via 21), when there is no match at all (13), or
    // when the unoffered 12 is only denied.
    for (String expression : new String[] {"11 AND 12", "13", "11 ANDNOT 12"}) {
      DependencyParser parser = parsed(expression);
      parser.checkMcuCompatible(solver, null);
      assertNotEquals(expression, DependencyStatus.MCU_INCOMPATIBLE, parser.getMcuStatus());
    }
  }
}
