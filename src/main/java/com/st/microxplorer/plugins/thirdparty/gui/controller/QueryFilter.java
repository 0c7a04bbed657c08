package com.st.microxplorer.plugins.thirdparty.gui.controller;

import com.st.microxplorer.plugins.thirdparty.model.ModelComponent;
import com.st.microxplorer.plugins.thirdparty.model.tree.ComponentTree;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The active filters of the component dialog: a component matches when, for every criterion that
 * holds values, its own value for that criterion is one of them.
 */
public class QueryFilter {

  /**
   * EnumMap keeps criteria in declaration order; a criterion stays only while it holds a value, so
   * isEmpty means no filter.
   */
  private final Map<FilterCriterion, Set<String>> filters = new EnumMap<>(FilterCriterion.class);

  /**
   * Adds a value to the criterion; values of one criterion are alternatives.
   */
  public void addFilter(FilterCriterion criterion, String value) {
    // Adding a value twice changes nothing; the set keeps one copy.
    filters.computeIfAbsent(criterion, c -> new HashSet<>()).add(value);
  }

  /**
   * Removes one value; the criterion is dropped with its last value.
   */
  public void removeFilter(FilterCriterion criterion, String value) {
    Set<String> values = filters.get(criterion);
    if (values != null) {
      values.remove(value);
      if (values.isEmpty()) {
        filters.remove(criterion);
      }
    }
  }

  /**
   * Removes every value of the criterion.
   */
  public void removeFilters(FilterCriterion criterion) {
    filters.remove(criterion);
  }

  /**
   * Removes every filter.
   */
  public void removeAllFilters() {
    filters.clear();
  }

  /**
   * @return true when no filter is active
   */
  public boolean isEmpty() {
    return filters.isEmpty();
  }

  /**
   * @return true when the value is one of the criterion's active values
   */
  public boolean isSetAsFilter(FilterCriterion criterion, String value) {
    Set<String> values = filters.get(criterion);
    return values != null && values.contains(value);
  }

  /**
   * @return true when the component matches every active criterion
   */
  public boolean componentMatchFilters(ModelComponent component) {
    for (Map.Entry<FilterCriterion, Set<String>> filter : filters.entrySet()) {
      // Criteria are all required, values of one criterion are alternatives; a null component
      // value fails unless null was added.
      if (!filter.getValue().contains(getValue(component, filter.getKey()))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Builds the item tree of the components that match the filters (all of them without filter).
   */
  public ItemTree process(List<ComponentTree> trees) {
    ItemTree itemTree = new ItemTree();
    for (ComponentTree tree : trees) {
      // Only leaves are tested; a leaf found in several trees is passed to addComponent each time.
      for (ModelComponent leaf : tree.getLeaves()) {
        if (componentMatchFilters(leaf)) {
          itemTree.addComponent(leaf);
        }
      }
    }
    return itemTree;
  }

  private static String getValue(ModelComponent component, FilterCriterion criterion) {
    switch (criterion) {
      case PACK_VENDOR:
        return component.getPackVendor();
      case VENDOR:
        return component.getVendor();
      case CLASS:
        return component.getPdscClass();
      case GROUP:
        return component.getGroup();
      case SUBGROUP:
        return component.getSubGroup();
      case VARIANT:
        return component.getVariant();
      default:
        // Unreachable with the current constants; a criterion added to the enum but not here
        // compares against an empty string.
        return "";
    }
  }
}
