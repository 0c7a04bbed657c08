package com.st.microxplorer.plugins.thirdparty.model.tree;

import com.st.ipmodeconfigmanager.xml.FilterComponent;
import com.st.microxplorer.plugins.thirdparty.engine.DependencyNode;
import com.st.microxplorer.plugins.thirdparty.engine.DependencyParser;
import com.st.microxplorer.plugins.thirdparty.model.ModelComponent;
import com.st.microxplorer.plugins.thirdparty.model.ModelPack;
import com.st.microxplorer.plugins.thirdparty.model.ModelThirdPartyComponent;
import com.st.microxplorer.plugins.thirdparty.model.ThirdPartyModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The components of one pack, grouped by node (bundle, class, group and sub-group); the
 * components of a node are its variants, the leaves of the tree.
 * <p>
 * It is built while the pack is constructed, so it only reads the component attributes.
 */
public class ComponentTree {

  private final ModelPack pack;
  /** Node key to the leaves of that node, in insertion order. */
  private final Map<String, List<ModelComponent>> nodes = new LinkedHashMap<>();
  private final List<ModelComponent> leaves = new ArrayList<>();
  private final Set<Long> leafIds = new HashSet<>();

  /**
   * @param pack the pack whose components the tree holds
   */
  public ComponentTree(ModelPack pack) {
    this.pack = pack;
  }

  /**
   * @return every leaf component, in insertion order (the live list)
   */
  public List<ModelComponent> getLeaves() {
    return leaves;
  }

  /**
   * Adds a component as a leaf under its node.
   *
   * @param component the component to add
   * @return true when it was added, false when a leaf with the same id is already there
   */
  public boolean add(ModelComponent component) {
    if (!leafIds.add(component.getId())) {
      return false;
    }
    nodes.computeIfAbsent(nodeKey(component), k -> new ArrayList<>()).add(component);
    leaves.add(component);
    return true;
  }

  /**
   * @param component a component of the tree
   * @return the selected leaves of its node (its selected variants, itself included)
   */
  public List<ModelComponent> getSelectedLeaves(ModelComponent component) {
    List<ModelComponent> selected = new ArrayList<>();
    List<ModelComponent> variants = nodes.get(nodeKey(component));
    if (variants != null) {
      for (ModelComponent leaf : variants) {
        if (leaf.isSelected()) {
          selected.add(leaf);
        }
      }
    }
    return selected;
  }

  /**
   * Refreshes each leaf before display: its dependency status as the model computes it, and its
   * internal matching components, the components of this pack that solve its require or accept
   * terms.
   *
   * @param model the model holding the leaves
   */
  public void updateDependencies(ThirdPartyModel model) {
    for (ModelComponent leaf : leaves) {
      leaf.setDependencyStatus(model.getDependencyStatus(leaf));
      List<ModelThirdPartyComponent> internal = leaf.getInternalMatchingcomponents();
      internal.clear();
      Set<Long> internalIds = new HashSet<>();
      if (leaf.getDependencies().isEmpty()) {
        continue;
      }
      DependencyParser parser = new DependencyParser(leaf.getDependencies());
      if (!parser.parse()) {
        continue;
      }
      for (DependencyNode node = parser.getNextTerminal(parser.getRoot()); node != null;
          node = parser.getNextTerminal(node)) {
        if (parser.isDenied(node)) {
          continue;
        }
        for (String id : node.getId()) {
          FilterComponent dependency = model.getSolver().getDependency(Long.valueOf(id));
          if (dependency == null) {
            continue;
          }
          for (String match : StringUtils.split(dependency.getInternalMatchingCmp(), ",")) {
            ModelComponent solution = model.getComponent(Long.valueOf(match));
            if (solution instanceof ModelThirdPartyComponent && solution.getPack() == pack
                && internalIds.add(solution.getId())) {
              internal.add((ModelThirdPartyComponent) solution);
            }
          }
        }
      }
    }
  }

  private static String nodeKey(ModelComponent component) {
    return component.getBundle() + "\u0000" + component.getPdscClass() + "\u0000" + component.getGroup() + "\u0000"
        + component.getSubGroup();
  }
}
