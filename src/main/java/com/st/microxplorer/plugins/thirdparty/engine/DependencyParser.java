package com.st.microxplorer.plugins.thirdparty.engine;

import com.st.ipmodeconfigmanager.xml.FilterComponent;
import com.st.microxplorer.plugins.thirdparty.model.DependencyStatus;
import com.st.microxplorer.plugins.thirdparty.model.ModelComponent;
import com.st.microxplorer.plugins.thirdparty.util.EngineException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Parses the dependency expression of a component, for example
 * {@code 11 AND 12 AND (13 OR 14) ANDNOT 15}, into a tree of {@link DependencyNode}s and keeps
 * track of the dependencies that selected components solve.
 * <p>
 * Operands are dependency ids. Each operand becomes one terminal node, tagged by the operator
 * written before it: AND (require), OR (accept), NOT or ANDNOT (deny). The first operand of a
 * level takes the operator that follows it (AND when it is ANDNOT, or when it stands alone). A
 * bracketed group becomes an operator node tagged the same way; its brackets are counted on its
 * first and last terminal. Within a level, every AND item must hold, one OR item must hold when
 * there are any, and a deny item holds while none of its ids is solved.
 */
public class DependencyParser {

  private static final Logger LOGGER = LogManager.getLogger(DependencyParser.class);

  private static final String AND = "AND";
  private static final String OR = "OR";
  private static final String NOT = "NOT";
  private static final String ANDNOT = "ANDNOT";

  private final String expression;
  /**
   * A tree with only a root, so getNextTerminal and evaluation work before parse.
   */
  private DependencyNode root = newRoot();
  /**
   * Every node, root first. Terminals are filtered from it on each use, and checkMcuCompatible
   * walks it backwards.
   */
  private List<DependencyNode> preOrder = new ArrayList<>();
  private boolean parsed = false;
  private boolean valid = false;
  private DependencyStatus mcuStatus = DependencyStatus.OK;
  /**
   * Keyed by Long while terminals hold ids as text; each use converts between the two.
   */
  private final Map<Long, List<String>> internalMatching = new HashMap<>();
  private final Map<Long, List<String>> externalMatching = new HashMap<>();

  /** Tokens of the expression and the read position, used while parsing only. */
  private List<String> tokens;
  private int pos;

  /**
   * @param dependencyExpression the expression of a component, "" (or null) for none
   */
  public DependencyParser(String dependencyExpression) {
    // Null is treated like "": no dependency, which always resolves.
    this.expression = dependencyExpression == null ? "" : dependencyExpression;
  }

  /**
   * Builds the tree. It never throws: a malformed expression (unknown word, bad id, unbalanced
   * brackets) leaves an empty tree and returns false.
   *
   * @return true when the expression is well formed
   */
  public boolean parse() {
    parsed = true;
    // Everything is rebuilt, so parse can run again.
    root = newRoot();
    preOrder = new ArrayList<>();
    tokens = tokenize(expression);
    pos = 0;
    try {
      // Every parse error is raised as IllegalArgumentException. Any other exception leaves the
      // parser half built.
      parseLevel(root, 0);
      valid = true;
    } catch (IllegalArgumentException e) {
      LOGGER.warn("Invalid dependency expression \"" + expression + "\": " + e.getMessage());
      // The partial tree is dropped, so no term remains; valid false makes isResolved false.
      root = newRoot();
      valid = false;
    }
    tokens = null;
    // Runs on failure too, so preOrder then holds only the root.
    collect(root, preOrder);
    return valid;
  }

  public boolean isParsed() {
    return parsed;
  }

  /**
   * @return the root of the tree, its own parent; null before {@link #parse()}
   */
  public DependencyNode getRoot() {
    return parsed ? root : null;
  }

  /**
   * @param from the root, or the terminal returned by the previous call
   * @return the next terminal (node holding ids) after {@code from} in depth-first, left to right
   *         order, or null when there is none
   */
  public DependencyNode getNextTerminal(DependencyNode from) {
    List<DependencyNode> terminals = getTerminals();
    // Rebuilds the terminal list on every call, so walking n terminals costs about n squared
    // steps. A node not in the tree also restarts at the first terminal.
    int next = terminals.indexOf(from) + 1; // 0 for the root, which is no terminal
    return next < terminals.size() ? terminals.get(next) : null;
  }

  /**
   * Evaluated again on each call from the solutions added so far.
   *
   * @return true when the expression holds; false for a malformed one
   */
  public boolean isResolved() {
    ensureParsed();
    // evaluate also sets the resolve flags of every node it reaches.
    return valid && evaluate(root);
  }

  /**
   * Records that a selected component solves the given dependency.
   *
   * @param dependencyId a dependency id of the expression
   * @return true if at least one term lists that id
   */
  public boolean addSolution(String dependencyId) {
    ensureParsed();
    boolean result = false;
    // The loop does not stop at the first hit; an id listed by several terms is recorded in all of
    // them.
    for (DependencyNode node : getTerminals()) {
      if (node.addSolution(dependencyId)) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Records that the given dependency has no selected solution any more.
   *
   * @param dependencyId a dependency id of the expression
   * @return true if a recorded solution was removed
   * @throws EngineException when no term of the expression lists that id
   */
  public boolean removeSolution(String dependencyId) throws EngineException {
    ensureParsed();
    boolean listed = false;
    boolean result = false;
    for (DependencyNode node : getTerminals()) {
      // Exact text match. Ids are stored in Long.toString form, so "011" in the expression is
      // stored as "11", and callers must pass "11".
      if (node.getId().contains(dependencyId)) {
        listed = true;
        if (node.removeSolution(dependencyId)) {
          result = true;
        }
      }
    }
    if (!listed) {
      // Thrown only for an unlisted id; a listed id that was not solved returns false.
      throw new EngineException(EngineStatus.INVALID_PARAMETER);
    }
    return result;
  }

  /**
   * Fills the internal and external matching maps (dependency id to the ids of the offered
   * components that match it, for every require or accept term) and tells whether the unsolved
   * terms can be solved, and by components of which packs.
   *
   * @param solver the solver holding the dependencies and their matching components
   * @param peripheralsOut receives the required MCU peripherals (none are known here)
   * @return OK when resolved, KO when a needed term has no matching component, else
   *         OK_WITH_INTERNAL, OK_WITH_EXTERNAL or OK_WITH_INTERNAL_OR_EXTERNAL
   */
  public DependencyStatus getDependencyStatus(DependencySolver solver, List<String> peripheralsOut) {
    ensureParsed();
    // Cleared first, so an invalid expression leaves both maps empty.
    internalMatching.clear();
    externalMatching.clear();
    if (!valid) {
      return DependencyStatus.KO;
    }
    for (DependencyNode node : getTerminals()) {
      // Deny terms get no matching entries; nothing has to be selected for them.
      if (!isDenied(node)) {
        for (String id : node.getId()) {
          FilterComponent dependency = solver.getDependency(Long.valueOf(id));
          if (dependency != null) {
            putMatching(internalMatching, id, dependency.getInternalMatchingCmp());
            putMatching(externalMatching, id, dependency.getExternalMatchingCmp());
          }
        }
      }
    }
    // Must come before collectSources, which relies on the resolve flags this sets.
    if (evaluate(root)) {
      return DependencyStatus.OK;
    }
    // canBeSolved reads the matching maps filled above.
    if (!canBeSolved(root)) {
      return DependencyStatus.KO;
    }
    boolean[] sources = new boolean[2];
    collectSources(root, sources);
    if (sources[0] && sources[1]) {
      return DependencyStatus.OK_WITH_INTERNAL_OR_EXTERNAL;
    } else if (sources[0]) {
      return DependencyStatus.OK_WITH_INTERNAL;
    } else if (sources[1]) {
      return DependencyStatus.OK_WITH_EXTERNAL;
    }
    return DependencyStatus.KO;
  }

  /**
   * @return dependency id to ids of matching components of the same pack, as of the last
   *         {@link #getDependencyStatus}; the live map
   */
  public Map<Long, List<String>> getInternalMatching() {
    return internalMatching;
  }

  /**
   * @return dependency id to ids of matching components of other packs, as of the last
   *         {@link #getDependencyStatus}; the live map
   */
  public Map<Long, List<String>> getExternalMatching() {
    return externalMatching;
  }

  /**
   * @return the ids of the denied terms (NOT, ANDNOT, or inside a denied group)
   */
  public List<String> getDenyComponent() {
    ensureParsed();
    List<String> ids = new ArrayList<>();
    for (DependencyNode node : getTerminals()) {
      if (isDenied(node)) {
        for (String id : node.getId()) {
          if (!ids.contains(id)) {
            ids.add(id);
          }
        }
      }
    }
    return ids;
  }

  /**
   * Marks each require or accept term MCU_COMPATIBLE when one of its matching components is
   * offered by a pack of the solver (the packs available for the MCU), MCU_INCOMPATIBLE when it
   * has matching components but none of them is offered there; terms without matching
   * components are left unchanged. The result is propagated up to the root, whose value is
   * returned by {@link #getMcuStatus()}.
   *
   * @param solver the solver holding the offers and dependencies
   * @param component the component whose expression this is (not read)
   */
  public void checkMcuCompatible(DependencySolver solver, ModelComponent component) {
    ensureParsed();
    mcuStatus = DependencyStatus.OK;
    // One node is the root alone, which means there are no terms.
    if (!valid || preOrder.size() <= 1) {
      return;
    }
    for (DependencyNode node : getTerminals()) {
      if (!isDenied(node)) {
        boolean matches = false;
        boolean offered = false;
        for (String id : node.getId()) {
          FilterComponent dependency = solver.getDependency(Long.valueOf(id));
          if (dependency != null) {
            // split returns a new list, so addAll does not touch the dependency.
            List<String> matching = split(dependency.getInternalMatchingCmp());
            matching.addAll(split(dependency.getExternalMatchingCmp()));
            for (String match : matching) {
              // Set by any matching component, offered or not; only offered tells the two apart.
              matches = true;
              if (solver.getOffer(Long.valueOf(match)) != null) {
                offered = true;
              }
            }
          }
        }
        if (matches) {
          node.updateMcuCompatibility(offered ? DependencyStatus.MCU_COMPATIBLE : DependencyStatus.MCU_INCOMPATIBLE);
        }
      }
    }
    // post-order over the inner nodes: reverse pre-order visits children before their parent
    for (int i = preOrder.size() - 1; i >= 0; i--) {
      DependencyNode node = preOrder.get(i);
      if (node.hasChildren()) {
        node.updateMcuCompatibility(DependencyStatus.OK);
      }
    }
    mcuStatus = root.getMcuStatus();
  }

  /**
   * @return OK, MCU_COMPATIBLE or MCU_INCOMPATIBLE, as of the last {@link #checkMcuCompatible}
   */
  public DependencyStatus getMcuStatus() {
    return mcuStatus;
  }

  /**
   * @param node a node of this tree
   * @return true when the node is a deny term, or lies inside an odd number of denied groups
   */
  public boolean isDenied(DependencyNode node) {
    boolean denied = false;
    DependencyNode current = node;
    // Stops below the root, so the root's token never counts. A NOT term inside an ANDNOT group is
    // not denied, since the two cancel out.
    while (current != null && current != root) {
      if (isDenyToken(current.getToken())) {
        denied = !denied;
      }
      current = current.getParent();
    }
    return denied;
  }

  // ----- parsing

  private static DependencyNode newRoot() {
    DependencyNode node = new DependencyNode();
    node.setRoot(node);
    return node;
  }

  private void ensureParsed() {
    if (!parsed) {
      parse();
    }
  }

  private static List<String> tokenize(String text) {
    List<String> result = new ArrayList<>();
    StringBuilder word = new StringBuilder();
    for (char c : text.toCharArray()) {
      // Brackets are tokens even without spaces: "(13 OR 14)" gives "(", "13", "OR", "14", ")".
      if (c == '(' || c == ')' || Character.isWhitespace(c)) {
        if (word.length() > 0) {
          result.add(word.toString());
          word.setLength(0);
        }
        if (!Character.isWhitespace(c)) {
          result.add(String.valueOf(c));
        }
      } else {
        word.append(c);
      }
    }
    if (word.length() > 0) {
      result.add(word.toString());
    }
    return result;
  }

  /**
   * Parses the items of one level into children of {@code parent}, up to the closing bracket of
   * the level (depth &gt; 0) or the end of the expression (depth 0).
   */
  private void parseLevel(DependencyNode parent, int depth) {
    // Only an empty expression at top level is accepted; "()" fails as empty brackets.
    if (depth == 0 && tokens.isEmpty()) {
      return; // no dependency
    }
    List<DependencyNode> items = new ArrayList<>();
    String operator = null;
    // NOT is only recognised at the start of a level; elsewhere isValidToken decides.
    if (pos < tokens.size() && NOT.equals(tokens.get(pos))) {
      operator = NOT;
      pos++;
    }
    while (true) {
      DependencyNode item = parseOperand(depth);
      items.add(item);
      // Each operand is tagged with the operator written before it. The first one is AND unless
      // the level starts with NOT.
      item.setToken(operator == null ? AND : operator);
      if (pos >= tokens.size()) {
        if (depth > 0) {
          throw new IllegalArgumentException("missing ')'");
        }
        break;
      }
      String next = tokens.get(pos++);
      if (")".equals(next)) {
        if (depth == 0) {
          throw new IllegalArgumentException("unexpected ')'");
        }
        break;
      }
      if (!DependencyNode.isValidToken(next)) {
        throw new IllegalArgumentException("unknown operator " + next);
      }
      // Only a following OR retags the first operand. "11 AND 13 OR 14" tags 11 and 13 AND and 14
      // OR, while "13 OR 14" tags both OR.
      if (items.size() == 1 && OR.equals(next) && operator == null) {
        item.setToken(OR); // the first operand takes the operator that follows it
      }
      operator = next;
    }
    // Children are attached only after the whole level has parsed, so a level that throws leaves
    // its parent without partial items.
    for (DependencyNode item : items) {
      parent.addChild(item);
      item.setPrevious(parent);
    }
  }

  /**
   * @return the next operand: a terminal, or a group with its brackets counted on its leaves
   */
  private DependencyNode parseOperand(int depth) {
    if (pos >= tokens.size()) {
      throw new IllegalArgumentException("operand expected");
    }
    String token = tokens.get(pos++);
    if ("(".equals(token)) {
      DependencyNode group = new DependencyNode();
      parseLevel(group, depth + 1);
      if (!group.hasChildren()) {
        throw new IllegalArgumentException("empty brackets");
      }
      DependencyNode item = group;
      DependencyNode only = group.getFirstChild();
      // "(11)" becomes the terminal 11 itself, and the caller then retags it. "(NOT 15)" stays a
      // group, so its deny stays inside it.
      if (group.getChildren().size() == 1 && AND.equals(only.getToken())) {
        item = only; // a lone required item needs no group of its own
      }
      // Counts stack on the leaves: "((13 OR 14))" gives 13 two opens and 14 two closes.
      firstTerminal(item).addOpen();
      lastTerminal(item).addClose();
      return item;
    }
    long id;
    try {
      // A leading sign or zeros are accepted; the id is stored in canonical form, e.g. "011" as
      // "11".
      id = Long.parseLong(token);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("bad id " + token);
    }
    DependencyNode terminal = new DependencyNode();
    terminal.addId(Long.toString(id));
    return terminal;
  }

  private static DependencyNode firstTerminal(DependencyNode node) {
    DependencyNode current = node;
    while (current.hasChildren()) {
      current = current.getChildren().getFirst();
    }
    return current;
  }

  private static DependencyNode lastTerminal(DependencyNode node) {
    DependencyNode current = node;
    while (current.hasChildren()) {
      current = current.getChildren().getLast();
    }
    return current;
  }

  private static void collect(DependencyNode node, List<DependencyNode> out) {
    // Pre-order, parent before children; reversed, it visits children before their parent.
    out.add(node);
    for (DependencyNode child : node.getChildren()) {
      collect(child, out);
    }
  }

  private List<DependencyNode> getTerminals() {
    List<DependencyNode> terminals = new ArrayList<>();
    for (DependencyNode node : preOrder) {
      if (isTerminal(node)) {
        terminals.add(node);
      }
    }
    return terminals;
  }

  private boolean isTerminal(DependencyNode node) {
    // Groups hold no ids, so only parsed operands qualify.
    return node != root && !node.getId().isEmpty();
  }

  private static boolean isDenyToken(String token) {
    return NOT.equals(token) || ANDNOT.equals(token);
  }

  // ----- evaluation

  /**
   * @return true when the node holds in its role (a deny item holds when its content does not),
   *         also stored as the node's resolve flag
   */
  private boolean evaluate(DependencyNode node) {
    boolean result;
    if (isTerminal(node)) {
      List<String> solution = node.getSolution();
      if (isDenyToken(node.getToken())) {
        // A deny term holds while none of its ids is solved.
        result = solution.isEmpty();
      } else if (OR.equals(node.getToken())) {
        // An accept term holds once any of its ids is solved.
        result = !solution.isEmpty();
      } else {
        // A require term needs all its ids. Parsed terminals hold one id each, so each of these
        // cases turns on that one id.
        result = solution.containsAll(node.getId());
      }
    } else {
      result = holds(node, this::evaluate);
      // A denied group is negated, but the root never is.
      if (node != root && isDenyToken(node.getToken())) {
        result = !result;
      }
    }
    if (result) {
      // collectSources reads these flags.
      node.setResolve();
    } else {
      node.resetResolve();
    }
    return result;
  }

  /**
   * @return true when the node holds or could hold once matching components are selected
   */
  private boolean canBeSolved(DependencyNode node) {
    if (node != root && isDenyToken(node.getToken())) {
      return true; // holds as long as the denied components are not selected
    }
    if (isTerminal(node)) {
      boolean any = false;
      boolean all = true;
      for (String id : node.getId()) {
        // An id counts when it is already solved or has a matching component in either map.
        boolean solvable = node.getSolution().contains(id) || hasMatching(id);
        any |= solvable;
        all &= solvable;
      }
      return OR.equals(node.getToken()) ? any : all;
    }
    return holds(node, this::canBeSolved);
  }

  /**
   * @return true when every AND or deny child of the group holds, and one OR child when it has any
   */
  private static boolean holds(DependencyNode group, Predicate<DependencyNode> childHolds) {
    boolean allRequired = true;
    boolean hasAccept = false;
    boolean oneAccept = false;
    for (DependencyNode child : group.getChildren()) {
      boolean childResult = childHolds.test(child);
      if (OR.equals(child.getToken())) {
        hasAccept = true;
        oneAccept |= childResult;
      } else {
        allRequired &= childResult;
      }
    }
    // Children 11 AND, 13 OR and 14 OR hold when 11 and one of 13 or 14 hold. Deny children count
    // among the required ones.
    return allRequired && (!hasAccept || oneAccept);
  }

  /**
   * Marks in {@code sources} (0: internal, 1: external) where the matching components of the
   * terms still needed come from. Call {@link #evaluate} on the tree first.
   */
  private void collectSources(DependencyNode node, boolean[] sources) {
    // Resolved or denied subtrees need no component.
    if (node.getResolve() || (node != root && isDenyToken(node.getToken()))) {
      return;
    }
    if (isTerminal(node)) {
      for (String id : node.getId()) {
        if (!node.getSolution().contains(id)) {
          Long key = Long.valueOf(id);
          sources[0] |= internalMatching.containsKey(key);
          sources[1] |= externalMatching.containsKey(key);
        }
      }
      return;
    }
    boolean oneAccept = false;
    for (DependencyNode child : node.getChildren()) {
      // If one accept already holds, the other accepts need nothing.
      oneAccept |= OR.equals(child.getToken()) && child.getResolve();
    }
    for (DependencyNode child : node.getChildren()) {
      // Unresolved accepts are explored only when no accept holds and they could be solved.
      if (!OR.equals(child.getToken()) || (!oneAccept && canBeSolved(child))) {
        collectSources(child, sources);
      }
    }
  }

  private boolean hasMatching(String id) {
    Long key = Long.valueOf(id);
    return internalMatching.containsKey(key) || externalMatching.containsKey(key);
  }

  private static void putMatching(Map<Long, List<String>> map, String id, String matching) {
    List<String> ids = split(matching);
    if (!ids.isEmpty()) {
      // Stored only when non-empty, so a missing key means no matching component (see
      // hasMatching).
      map.put(Long.valueOf(id), ids);
    }
  }

  private static List<String> split(String matching) {
    List<String> ids = new ArrayList<>();
    if (matching != null) {
      // Empty pieces are dropped and duplicates kept once in first order: "a, b,,a" gives a and b.
      for (String s : StringUtils.split(matching, ",")) {
        String id = s.trim();
        if (!id.isEmpty() && !ids.contains(id)) {
          ids.add(id);
        }
      }
    }
    return ids;
  }
}
