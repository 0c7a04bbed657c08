package com.st.ipmodeconfigmanager.engine;

import com.st.components.pdscmanager.xml.common.LibraryFile;
import com.st.components.pdscmanager.xml.components.Component;
import com.st.components.pdscmanager.xml.conditions.Condition;
import com.st.ipmodeconfigmanager.xml.FilterComponent;
import com.st.ipmodeconfigmanager.xml.FilterDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Turns the conditions and components of one pack into the filters the dependency solver uses:
 * one offered {@link FilterComponent} per component, one dependency FilterComponent per distinct
 * component element of the conditions those components use, the dependency expression of each
 * offer, and the devices the pack accepts and requires.
 *
 * <p>Call order: {@link #initLists(List)}; then, for each component,
 * {@link #addOfferedComponent(Component)} and {@link #addComponentReference(Component)}; then
 * {@link #genDependencies()}, {@link #genDepencenciesModel()} and {@link #computeDependencies()};
 * then the getters. One instance serves every pack load: initLists resets everything.
 *
 * <p>Expression form: requires joined by {@code AND}, then the accepts as one bracketed
 * {@code OR} group (a single accept is a require, and only accepts need no brackets), then each
 * deny as {@code ANDNOT d}; a condition of denies only starts with {@code NOT d}. A reference to
 * another condition is a bracketed copy of its expression, for example
 * {@code 11 AND 12 AND (13 OR 14) ANDNOT 15} or {@code 11 AND (21 AND 22)}. A term that cannot be
 * checked against components (device, toolchain or non-compliant element) is taken as satisfied:
 * it is left out, and an accept group holding one is left out whole.
 */
public class ConditionMgr {

  private static final Logger LOGGER = LogManager.getLogger(ConditionMgr.class);

  private static final String REQUIRE = "require";
  private static final String ACCEPT = "accept";
  private static final String DENY = "deny";
  private static final String CONDITION = "condition";

  /** Component attributes, in the order they key a dependency. */
  private static final List<String> COMPONENT_ATTRIBUTES = Arrays.asList("Cclass", "Cbundle",
      "Cgroup", "Csub", "Cvariant", "Cvendor", "Cversion", "Capiversion");
  /** Device attributes a device filter holds. */
  private static final List<String> DEVICE_ATTRIBUTES = Arrays.asList("Dvendor", "Dfamily",
      "DsubFamily", "Dname", "Dcore");

  /**
   * Operators are words and brackets, so every run of digits in a written expression is a
   * dependency id. For example, "11 AND (13 OR 14)" yields 11, 13 and 14.
   */
  private static final Pattern ID = Pattern.compile("\\d+");

  /**
   * The logical model of one condition: its require, accept and deny terms. A term is a
   * dependency id (Long) or the id of a referenced condition (String).
   */
  private static final class Group {
    private final List<Object> requires = new ArrayList<>();
    private final List<Object> accepts = new ArrayList<>();
    private final List<Object> denies = new ArrayList<>();
    /** True when an accept term cannot be checked, which satisfies the accept group. */
    private boolean acceptSatisfied = false;
  }

  /**
   * Insertion-ordered. A second condition with the same id replaces the first but keeps the first
   * one's position.
   */
  private Map<String, Condition> conditions = new LinkedHashMap<>();
  private List<FilterComponent> offeredComponents = new ArrayList<>();
  private Set<String> referencedConditions = new LinkedHashSet<>();
  /**
   * Keyed by key(expression, COMPONENT_ATTRIBUTES). Insertion order makes the required list follow
   * the order in which dependencies were created.
   */
  private Map<String, FilterComponent> dependencies = new LinkedHashMap<>();
  private Map<String, FilterDevice> devices = new HashMap<>();
  private Map<String, Group> models = new HashMap<>();
  /**
   * Written expression per condition id. A condition shared by several offers or references is
   * written once and then reused.
   */
  private Map<String, String> expressions = new HashMap<>();
  private List<FilterComponent> requiredComponents = new ArrayList<>();
  private List<FilterDevice> acceptedDevices = new ArrayList<>();
  private List<FilterDevice> requiredDevices = new ArrayList<>();

  /**
   * Starts a new pack: keeps its conditions and drops everything an earlier pack left. Lists
   * handed out earlier are left untouched.
   *
   * @param conditionList the pack's conditions
   */
  public void initLists(final List<Condition> conditionList) {
    conditions = new LinkedHashMap<>();
    for (Condition condition : conditionList) {
      conditions.put(condition.getId(), condition);
    }
    offeredComponents = new ArrayList<>();
    referencedConditions = new LinkedHashSet<>();
    dependencies = new LinkedHashMap<>();
    devices = new HashMap<>();
    models = new HashMap<>();
    expressions = new HashMap<>();
    requiredComponents = new ArrayList<>();
    acceptedDevices = new ArrayList<>();
    requiredDevices = new ArrayList<>();
  }

  /**
   * @param id a condition id
   * @return the condition of the current pack with that id, or null
   */
  public Condition getCondition(final String id) {
    return conditions.get(id);
  }

  /**
   * Creates the offered filter of a component, with a new unique id.
   *
   * @param component a component of the pack
   */
  public void addOfferedComponent(final Component component) {
    final FilterComponent offer = new FilterComponent();
    // Offers and dependencies take their ids from the same source. Expressions hold dependency
    // ids, which computeDependencies matches against dependency ids.
    offer.setId(FilterComponent.uniqueCurrentTimeMS());
    offer.setCclass(component.getCclass());
    offer.setCbundle(component.getCbundle());
    offer.setCgroup(component.getCgroup());
    offer.setCsub(component.getCsub());
    offer.setCvariantType(component.getCvariant());
    offer.setCvendor(component.getCvendor());
    offer.setCversion(component.getCversion());
    offer.setCapiversion(component.getCapiversion());
    // Capiversion must not be null here. With one set, the API key is Cclass:Cgroup, e.g.
    // "Device:Startup".
    if (!component.getCapiversion().isEmpty()) {
      offer.setApi(component.getCclass() + ":" + component.getCgroup());
    }
    offer.setCondition(component.getCondition());
    offer.setDescription(component.getDescription());
    offer.setDoc(component.getDoc());
    final List<String> docs = new ArrayList<>();
    for (LibraryFile file : component.getFilesList()) {
      // Comparing against the literal means a file with a null category is simply skipped.
      if ("doc".equals(file.getCategory())) {
        docs.add(file.getName());
      }
    }
    offer.setComponentsDoc(docs);
    offer.setRteComponents(component.getRteComponentsH());
    offer.setMaxInstances(component.getMaxInstances());
    offer.setDefaultVariant(component.isDefaultVariant());
    offeredComponents.add(offer);
  }

  /**
   * Registers the condition of a component as one whose dependencies are to be computed.
   *
   * @param component a component of the pack
   */
  public void addComponentReference(final Component component) {
    final String condition = component.getCondition();
    // The condition must not be null; "" means the component has none.
    if (!condition.isEmpty()) {
      if (conditions.containsKey(condition)) {
        referencedConditions.add(condition);
      } else {
        // An unknown condition is only logged. No model is built for it, so its offer later gets
        // an empty expression.
        LOGGER.warn("Unknown condition " + condition + " of component " + component.getCclass()
            + ":" + component.getCgroup());
      }
    }
  }

  /**
   * Creates one dependency filter per distinct component element, and one device filter per
   * distinct device element, of the conditions the components reach (references followed).
   */
  public void genDependencies() {
    // reachableConditions is recomputed on each call. It gives genDepencenciesModel the same set
    // as long as no component is added in between.
    for (String id : reachableConditions()) {
      for (Condition.Expression expression : conditions.get(id).getExpressions()) {
        // A reference element makes no filter; the condition it names is reached through
        // reachableConditions.
        if (!expression.getAttribute(CONDITION).isEmpty()) {
          continue;
        }
        // Any component attribute makes this a component dependency, even if device attributes are
        // also present. Those device attributes are not in the key, so elements that differ only
        // there share one filter.
        if (hasAny(expression, COMPONENT_ATTRIBUTES)) {
          final String key = key(expression, COMPONENT_ATTRIBUTES);
          // The first element with a given key creates the filter; later equal elements share its
          // id.
          if (!dependencies.containsKey(key)) {
            dependencies.put(key, createDependency(expression));
          }
        } else if (hasAny(expression, DEVICE_ATTRIBUTES)) {
          // An element with neither kind of attribute, e.g. a toolchain term, makes no filter.
          final String key = key(expression, DEVICE_ATTRIBUTES);
          if (!devices.containsKey(key)) {
            devices.put(key, createDevice(expression));
          }
        }
      }
    }
  }

  /**
   * Builds the logical model of each reachable condition: require, accept and deny terms.
   */
  public void genDepencenciesModel() {
    for (String id : reachableConditions()) {
      final Group group = new Group();
      for (Condition.Expression expression : conditions.get(id).getExpressions()) {
        // termOf looks up the filters that genDependencies made, so that method must run first.
        final Object term = termOf(expression);
        switch (expression.getType()) {
          case REQUIRE:
            // A require that cannot be checked is dropped, that is, taken as satisfied.
            if (term != null) {
              group.requires.add(term);
            }
            break;
          case ACCEPT:
            if (term != null) {
              group.accepts.add(term);
            } else {
              // One unchecked accept satisfies the whole accept group, so its other accepts will
              // be left out.
              group.acceptSatisfied = true;
            }
            break;
          case DENY:
            if (term != null) {
              group.denies.add(term);
            }
            break;
          // Element types other than require, accept and deny are ignored.
          default:
            break;
        }
      }
      // A condition with no checkable term gets an empty group, which is written as "".
      models.put(id, group);
    }
  }

  /**
   * Sets the dependency expression of every offer with a condition, lists the dependencies those
   * expressions use, and lists the accepted and required devices of the reached conditions.
   */
  public void computeDependencies() {
    final Set<Long> usedIds = new HashSet<>();
    for (FilterComponent offer : offeredComponents) {
      // A fresh visiting set per offer. The cache in expressions is shared across offers.
      final String expression = offer.getCondition().isEmpty() ? ""
          : expressionOf(offer.getCondition(), new HashSet<String>());
      offer.setCmpDependencies(expression);
      // The scan also picks up ids written under ANDNOT, so denied dependencies end up in the
      // required list too.
      final Matcher matcher = ID.matcher(expression);
      while (matcher.find()) {
        usedIds.add(Long.parseLong(matcher.group()));
      }
      LOGGER.debug("Dependencies of " + offer.getCclass() + ":" + offer.getCgroup() + " : "
          + expression);
    }
    // Non-compliant dependencies never appear in an expression (termOf drops them), so they are
    // never listed.
    for (FilterComponent dependency : dependencies.values()) {
      if (usedIds.contains(dependency.getId())) {
        requiredComponents.add(dependency);
      }
    }
    // Shared across all referenced conditions and keyed kind:id, so each condition is walked at
    // most once as a require and once as an accept.
    final Set<String> visited = new HashSet<>();
    for (String id : referencedConditions) {
      // Top-level conditions start as require; an accept element switches its subtree to accept.
      collectDevices(id, REQUIRE, visited);
    }
  }

  /** @return the offered filters, in component order */
  public List<FilterComponent> getOfferedFilterComponentList() {
    // The live list. The next initLists replaces it rather than clearing it, so the list handed
    // out keeps its content.
    return offeredComponents;
  }

  /** @return the dependency filters that some offer's expression uses */
  public List<FilterComponent> getRequiredFilterComponentList() {
    return requiredComponents;
  }

  /** @return the devices the pack accepts (any one of them); empty means no constraint */
  public List<FilterDevice> getdAcceptedDeviceList() {
    return acceptedDevices;
  }

  /** @return the devices the pack requires */
  public List<FilterDevice> getRequiredDeviceList() {
    return requiredDevices;
  }

  /**
   * @return the referenced conditions and the ones they reference, each once, known ids only
   */
  private Set<String> reachableConditions() {
    final Set<String> reached = new LinkedHashSet<>();
    // Breadth-first. Unknown ids are skipped, and reached.add returns false on a revisit, which
    // ends reference cycles.
    final List<String> pending = new ArrayList<>(referencedConditions);
    while (!pending.isEmpty()) {
      final String id = pending.remove(0);
      if (conditions.containsKey(id) && reached.add(id)) {
        for (Condition.Expression expression : conditions.get(id).getExpressions()) {
          final String reference = expression.getAttribute(CONDITION);
          if (!reference.isEmpty()) {
            pending.add(reference);
          }
        }
      }
    }
    return reached;
  }

  private static boolean hasAny(final Condition.Expression expression,
      final List<String> names) {
    for (String name : names) {
      // An attribute counts as present only when it reads non-empty.
      if (!expression.getAttribute(name).isEmpty()) {
        return true;
      }
    }
    return false;
  }

  private static String key(final Condition.Expression expression, final List<String> names) {
    final StringBuilder key = new StringBuilder();
    for (String name : names) {
      // Every listed name is written, empty or not, e.g. "Cclass=Device\nCbundle=\n...". Keys are
      // equal only when every listed attribute has an equal value.
      key.append(name).append('=').append(expression.getAttribute(name)).append('\n');
    }
    return key.toString();
  }

  /**
   * A dependency is compliant when it names a Cclass and uses only component and device
   * attributes; its device attributes are not part of the filter.
   */
  private static FilterComponent createDependency(final Condition.Expression expression) {
    final FilterComponent dependency = new FilterComponent();
    dependency.setId(FilterComponent.uniqueCurrentTimeMS());
    dependency.setCclass(expression.getAttribute("Cclass"));
    dependency.setCbundle(expression.getAttribute("Cbundle"));
    dependency.setCgroup(expression.getAttribute("Cgroup"));
    dependency.setCsub(expression.getAttribute("Csub"));
    dependency.setCvariantType(expression.getAttribute("Cvariant"));
    dependency.setCvendor(expression.getAttribute("Cvendor"));
    dependency.setCversion(expression.getAttribute("Cversion"));
    dependency.setCapiversion(expression.getAttribute("Capiversion"));
    // A required Cclass, plus no attribute outside the two lists (such as a toolchain attribute),
    // makes the element checkable. Otherwise termOf treats it as satisfied.
    boolean compliant = !dependency.getCclass().isEmpty();
    for (String name : expression.getAttributes().keySet()) {
      if (!COMPONENT_ATTRIBUTES.contains(name) && !DEVICE_ATTRIBUTES.contains(name)) {
        compliant = false;
      }
    }
    dependency.setCompliant(compliant);
    return dependency;
  }

  private static FilterDevice createDevice(final Condition.Expression expression) {
    final FilterDevice device = new FilterDevice();
    // The same id source as the component filters, held as text.
    device.setId(Long.toString(FilterComponent.uniqueCurrentTimeMS()));
    device.setVendor(expression.getAttribute("Dvendor"));
    device.setFamily(expression.getAttribute("Dfamily"));
    device.setSubFamily(expression.getAttribute("DsubFamily"));
    device.setName(expression.getAttribute("Dname"));
    device.setCore(expression.getAttribute("Dcore"));
    return device;
  }

  /**
   * @return the referenced condition id, the id of a compliant dependency, or null for an element
   *         that cannot be checked against components
   */
  private Object termOf(final Condition.Expression expression) {
    // A reference wins over any other attribute on the same element.
    final String reference = expression.getAttribute(CONDITION);
    if (!reference.isEmpty()) {
      return reference;
    }
    if (hasAny(expression, COMPONENT_ATTRIBUTES)) {
      final FilterComponent dependency = dependencies.get(key(expression, COMPONENT_ATTRIBUTES));
      // Null when the element made no filter or the filter is not compliant; either way the term
      // counts as satisfied.
      if (dependency != null && dependency.isCompliant()) {
        return dependency.getId();
      }
    }
    return null;
  }

  /**
   * @param id a condition id
   * @param visiting the conditions being written, to cut reference cycles
   * @return the expression of the condition, "" when it has no term to check
   */
  private String expressionOf(final String id, final Set<String> visiting) {
    // Checked before the cycle test, so a condition already written is reused even while it is
    // being visited.
    final String known = expressions.get(id);
    if (known != null) {
      return known;
    }
    final Group group = models.get(id);
    // An unmodelled condition, or a reference back to one still being written, gives "", so the
    // cycle term is taken as satisfied.
    if (group == null || !visiting.add(id)) {
      return "";
    }
    final List<String> requires = new ArrayList<>();
    final List<String> accepts = new ArrayList<>();
    final List<String> denies = new ArrayList<>();
    for (Object term : group.requires) {
      final String text = termText(term, visiting);
      // Requiring a condition written "NOT 15 ANDNOT 16" adds "15 ANDNOT 16" to the denies. The
      // result then reads "11 ANDNOT 15 ANDNOT 16" rather than containing "AND NOT".
      if (text.startsWith("NOT ")) {
        // Requiring a condition of denies only is denying its terms
        denies.add(text.substring("NOT ".length()));
      } else if (!text.isEmpty()) {
        requires.add(text);
      }
    }
    boolean acceptSatisfied = group.acceptSatisfied;
    for (Object term : group.accepts) {
      final String text = termText(term, visiting);
      // An accept reference that writes "" holds without any component, so the accept group drops
      // out.
      if (text.isEmpty()) {
        acceptSatisfied = true;
      } else {
        // A NOT-led text is bracketed, e.g. "(NOT 15)", so OR joins it as one item.
        accepts.add(text.startsWith("NOT ") ? "(" + text + ")" : text);
      }
    }
    // A single accept is a require: accept 13 after require 11 gives "11 AND 13".
    if (!acceptSatisfied && (accepts.size() == 1)) {
      requires.add(accepts.get(0));
    }
    for (Object term : group.denies) {
      final String text = termText(term, visiting);
      if (!text.isEmpty()) {
        denies.add(text.startsWith("NOT ") ? "(" + text + ")" : text);
      }
    }
    // Removed only after all terms are written, so two references to the same condition within one
    // level are not taken for a cycle.
    visiting.remove(id);

    final StringBuilder result = new StringBuilder(String.join(" AND ", requires));
    if (!acceptSatisfied && (accepts.size() > 1)) {
      final String alternatives = String.join(" OR ", accepts);
      // Only accepts: "13 OR 14", without brackets. A referencing condition brackets it through
      // termText.
      if (requires.isEmpty() && denies.isEmpty()) {
        result.append(alternatives);
      } else {
        // No requires but some denies gives "(13 OR 14) ANDNOT 15".
        result.append(requires.isEmpty() ? "" : " AND ").append('(').append(alternatives)
            .append(')');
      }
    }
    for (String deny : denies) {
      // With nothing before it, the first deny starts the expression: "NOT 15 ANDNOT 16".
      result.append(result.length() == 0 ? "NOT " : " ANDNOT ").append(deny);
    }
    final String expression = result.toString();
    // Cached even when a cycle was cut while writing it, so later callers get that same text.
    expressions.put(id, expression);
    return expression;
  }

  /**
   * @return the text of a term: a dependency id, or a referenced condition's expression in
   *         brackets; "" when the reference has no term to check
   */
  private String termText(final Object term, final Set<String> visiting) {
    if (term instanceof Long) {
      return term.toString();
    }
    final String text = expressionOf((String) term, visiting);
    // "" and NOT-led texts are returned unbracketed so that callers can recognise them by their
    // start.
    if (text.isEmpty() || text.startsWith("NOT ")) {
      return text;
    }
    return "(" + text + ")";
  }

  /**
   * Adds the device elements of a condition and of the conditions it references to the accepted
   * or required devices. A require under an accept is one alternative, so it is accepted; terms
   * under a deny are left out.
   */
  private void collectDevices(final String id, final String kind, final Set<String> visited) {
    // Keyed by kind as well, so a condition reached first as a require is still walked again as an
    // accept.
    if (!conditions.containsKey(id) || !visited.add(kind + ":" + id)) {
      return;
    }
    for (Condition.Expression expression : conditions.get(id).getExpressions()) {
      // A deny element's subtree is skipped whole, device elements included.
      if (DENY.equals(expression.getType())) {
        continue;
      }
      // Once under an accept, requires below it stay accepts.
      final String effective = ACCEPT.equals(expression.getType()) ? ACCEPT : kind;
      final String reference = expression.getAttribute(CONDITION);
      if (!reference.isEmpty()) {
        collectDevices(reference, effective, visited);
      } else if (!hasAny(expression, COMPONENT_ATTRIBUTES)) {
        // Null for an element that made no device filter, e.g. a toolchain term.
        final FilterDevice device = devices.get(key(expression, DEVICE_ATTRIBUTES));
        final List<FilterDevice> list = ACCEPT.equals(effective) ? acceptedDevices
            : requiredDevices;
        // A device is listed once per list, but can be in both the accepted and the required list.
        if (device != null && !list.contains(device)) {
          list.add(device);
        }
      }
    }
  }
}
