package com.st.microxplorer.plugins.thirdparty.model;

import com.st.ipmodeconfigmanager.xml.FilterComponent;
import com.st.microxplorer.plugins.thirdparty.engine.DependencyNode;
import com.st.microxplorer.plugins.thirdparty.engine.DependencyParser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The dependency expression of a component as a tree, for display: one node per dependency
 * (require, accept or deny) and one per bracketed group, each with its resolution status and
 * the model components that match it.
 * <p>
 * A dependency is SOLVED when a matching component is selected (a deny when none is), else
 * SOLVED_WITH_INTERNAL_SOLUTION when a matching component is in the same pack,
 * SOLVED_WITHOUT_INTERNAL_SOLUTION when matching components are only in other packs, NOT_SOLVED
 * when there is none. A group takes the worst status of its require and deny items and the best
 * of its accept items; a component without dependency has an EMPTY root.
 */
public class ComponentDependencyTree {

  /**
   * One dependency, or a bracketed group of dependencies (the root is a group).
   */
  public static class Node {
    private final String kind;
    private final FilterComponent dependency;
    private final String dependencyId;
    private final boolean accept;
    private final List<Node> children = new ArrayList<>();
    private final List<ModelComponent> solutions = new ArrayList<>();
    private DependencyResolutionStatus status = DependencyResolutionStatus.EMPTY;

    private Node(String kind, String dependencyId, FilterComponent dependency, boolean accept) {
      this.kind = kind;
      this.dependencyId = dependencyId;
      this.dependency = dependency;
      this.accept = accept;
    }

    /**
     * @return "require", "accept" or "deny" for a dependency, "" for a group
     */
    public String getKind() {
      return kind;
    }

    public List<Node> getChildren() {
      return children;
    }

    public DependencyResolutionStatus getStatus() {
      return status;
    }

    /**
     * @return the model components matching this dependency
     */
    public List<ModelComponent> getSolutions() {
      return solutions;
    }

    private boolean isGroup() {
      // Groups are built with a null id, and dependency nodes get one of the parser ids, so a null
      // id tells them apart.
      return dependencyId == null;
    }

    /**
     * @return the kind and the attributes of the dependency, for example
     *         "require Cclass=Device Cgroup=Startup"; "group" for a group
     */
    @Override
    public String toString() {
      if (isGroup()) {
        return "group";
      }
      // The solver knows no dependency with this id, so only the kind and id are shown, for
      // example "require #12".
      if (dependency == null) {
        return kind + " #" + dependencyId;
      }
      StringBuilder text = new StringBuilder(kind);
      append(text, "Cvendor", dependency.getCvendor());
      append(text, "Cbundle", dependency.getCbundle());
      append(text, "Cclass", dependency.getCclass());
      append(text, "Cgroup", dependency.getCgroup());
      append(text, "Csub", dependency.getCsub());
      append(text, "Cvariant", dependency.getCvariantType());
      append(text, "Cversion", dependency.getCversion());
      append(text, "Capiversion", dependency.getCapiversion());
      return text.toString();
    }

    private static void append(StringBuilder text, String name, String value) {
      if (value != null && !value.isEmpty()) {
        text.append(' ').append(name).append('=').append(value);
      }
    }
  }

  private final ModelComponent component;
  private final ThirdPartyModel model;
  /**
   * The root is a group with a null id and is never an accept item; with no child it keeps the
   * EMPTY status.
   */
  private final Node root = new Node("", null, null, false);
  /**
   * Insertion ordered and without duplicates; it is filled only by findSolutions.
   */
  private final Set<Long> solutionIds = new LinkedHashSet<>();

  private ComponentDependencyTree(ModelComponent component, ThirdPartyModel model) {
    this.component = component;
    this.model = model;
  }

  /**
   * Builds the tree of the component's dependency expression with the status of each node.
   *
   * @param component a component of the model
   * @param model the model
   * @return the tree; its root has no child when the component has no (valid) dependency
   */
  public static ComponentDependencyTree create(ModelComponent component, ThirdPartyModel model) {
    ComponentDependencyTree tree = new ComponentDependencyTree(component, model);
    DependencyParser parser = model.getParser(component);
    tree.build(parser, parser.getRoot(), tree.root);
    // Statuses are computed only after the whole tree is built, because a group's status needs all
    // of its children.
    tree.computeStatus(tree.root);
    return tree;
  }

  /**
   * Collects the ids of the components that solve a require or accept dependency.
   */
  public void findSolutions() {
    // Cleared first, so repeated calls give the same set.
    solutionIds.clear();
    collectSolutionIds(root);
  }

  public Node getRoot() {
    return root;
  }

  /**
   * @return the ids of the model components that solve a require or accept dependency, once
   *         {@link #findSolutions()} ran
   */
  public Set<Long> getSolutionIds() {
    return solutionIds;
  }

  private void build(DependencyParser parser, DependencyNode from, Node to) {
    for (DependencyNode child : from.getChildren()) {
      // Only the "OR" token marks an accept item; any other token counts with the require and deny
      // items in the status rules.
      boolean accept = "OR".equals(child.getToken());
      // An empty id list marks a bracketed group, which is built recursively.
      if (child.getId().isEmpty()) {
        Node group = new Node("", null, null, accept);
        to.children.add(group);
        build(parser, child, group);
      } else {
        String kind = parser.isDenied(child) ? "deny" : child.getKeilToken();
        // One node per id, so a term with several ids gives several sibling nodes with the same
        // kind and accept flag.
        for (String id : child.getId()) {
          FilterComponent dependency = model.getSolver().getDependency(Long.valueOf(id));
          Node node = new Node(kind, id, dependency, accept);
          if (dependency != null) {
            addSolutions(node, dependency.getInternalMatchingCmp());
            addSolutions(node, dependency.getExternalMatchingCmp());
          }
          to.children.add(node);
        }
      }
    }
  }

  private void addSolutions(Node node, String matching) {
    // StringUtils.split gives an empty array for a null or empty string and drops empty tokens
    // between commas, so a dependency without matches adds nothing.
    for (String id : StringUtils.split(matching, ",")) {
      ModelComponent solution = model.getComponent(Long.valueOf(id.trim()));
      // Unknown ids are skipped. The identity check keeps a component listed once when it is both
      // an internal and an external match.
      if (solution != null && !contains(node.solutions, solution)) {
        node.solutions.add(solution);
      }
    }
  }

  /**
   * Compares by reference, not with equals().
   */
  private static boolean contains(List<ModelComponent> list, ModelComponent component) {
    for (ModelComponent item : list) {
      if (item == component) {
        return true;
      }
    }
    return false;
  }

  /**
   * Computes and stores the status of the node and of its descendants.
   */
  private DependencyResolutionStatus computeStatus(Node node) {
    if (!node.isGroup()) {
      node.status = dependencyStatus(node);
      return node.status;
    }
    // When the group holds only denies, its accept items are counted like required ones, so the
    // worst status wins.
    boolean onlyDenies = containsOnlyDenies(node);
    // A group with no child keeps EMPTY.
    DependencyResolutionStatus required = DependencyResolutionStatus.EMPTY;
    DependencyResolutionStatus accepted = null;
    for (Node child : node.children) {
      DependencyResolutionStatus childStatus = computeStatus(child);
      // An accept item that holds only denies is also counted with the required ones.
      if (child.accept && !onlyDenies && !containsOnlyDenies(child)) {
        // Keeps the best accept status, replacing it whenever the kept one is worse than the
        // child's.
        if (accepted == null || accepted.isWorstThan(childStatus)) {
          accepted = childStatus;
        }
      } else if (childStatus.isWorstThan(required)) {
        required = childStatus;
      }
    }
    node.status = required;
    // The group gets the worse of the worst required status and the best accepted one. For
    // example, when every require is SOLVED, the best accept decides.
    if (accepted != null && accepted.isWorstThan(required)) {
      node.status = accepted;
    }
    return node.status;
  }

  private static boolean containsOnlyDenies(Node node) {
    if (!node.isGroup()) {
      return "deny".equals(node.kind);
    }
    for (Node child : node.children) {
      if (!containsOnlyDenies(child)) {
        return false;
      }
    }
    // An empty group does not count as only denies, so its accept flag still applies.
    return !node.children.isEmpty();
  }

  private DependencyResolutionStatus dependencyStatus(Node node) {
    boolean selected = false;
    boolean internal = false;
    for (ModelComponent candidate : node.solutions) {
      selected |= candidate.isSelected();
      // Packs are compared by reference with the pack of the component that owns the tree.
      internal |= candidate.getPack() == component.getPack();
    }
    // A deny is solved while none of its matching components is selected; a deny with no match is
    // SOLVED.
    if ("deny".equals(node.kind)) {
      return selected ? DependencyResolutionStatus.NOT_SOLVED : DependencyResolutionStatus.SOLVED;
    }
    // A selected match wins over a match in this pack or in other packs.
    if (selected) {
      return DependencyResolutionStatus.SOLVED;
    } else if (internal) {
      return DependencyResolutionStatus.SOLVED_WITH_INTERNAL_SOLUTION;
    } else if (!node.solutions.isEmpty()) {
      return DependencyResolutionStatus.SOLVED_WITHOUT_INTERNAL_SOLUTION;
    }
    return DependencyResolutionStatus.NOT_SOLVED;
  }

  private void collectSolutionIds(Node node) {
    // Deny matches are not solutions. Groups hold no solutions themselves, but their children are
    // still walked.
    if (!node.isGroup() && !"deny".equals(node.kind)) {
      for (ModelComponent solution : node.solutions) {
        solutionIds.add(solution.getId());
      }
    }
    for (Node child : node.children) {
      collectSolutionIds(child);
    }
  }
}
