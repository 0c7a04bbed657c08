/*
 * Adds filtering on top of DefaultController. queryModel copies the model's component trees into a
 * snapshot list, and getItemTree and getFilterList read only that snapshot, so queryModel must run
 * first or they see an empty or stale list. Filter criteria live in a QueryFilter changed by the
 * add and remove methods and kept across queries. The remaining methods forward pack download,
 * preference, refresh, version and migration requests to the model.
 */
package com.st.microxplorer.plugins.thirdparty.gui.controller;

import com.st.microxplorer.plugins.thirdparty.model.AbstractModel;
import com.st.microxplorer.plugins.thirdparty.model.ComponentDependencyTree;
import com.st.microxplorer.plugins.thirdparty.model.ModelComponent;
import com.st.microxplorer.plugins.thirdparty.model.tree.ComponentTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class FilterController extends DefaultController {

  private static final Logger LOGGER = LogManager.getLogger(FilterController.class);

  /**
   * Filter state survives queryModel calls and is cleared only through the remove methods.
   */
  private final QueryFilter filter = new QueryFilter();

  /**
   * Replaced wholesale only by queryModel; the model's later changes are not seen until the next
   * call.
   */
  private final List<ComponentTree> results = new ArrayList<>();

  public FilterController(AbstractModel model) {
    super(model);
  }

  /**
   * Picks the field named by the criterion and records that value in the map. A value seen only on
   * components that fail the current filters still gets a key with count 0. Example: two
   * components with vendor "A", one of them filtered out, gives "A" mapped to 1.
   */
  private void addInfoToMap(ModelComponent component, Map<String, Integer> map,
      FilterCriterion criterion) {
    String info;
    switch (criterion) {
      case PACK_VENDOR:
        info = component.getPackVendor();
        break;
      case VENDOR:
        info = component.getVendor();
        break;
      case CLASS:
        info = component.getPdscClass();
        break;
      case GROUP:
        info = component.getGroup();
        break;
      case SUBGROUP:
        info = component.getSubGroup();
        break;
      case VARIANT:
        info = component.getVariant();
        break;
      default:
        // Criteria without a matching field give an empty value, which the check below skips.
        info = "";
        break;
    }
    if (!info.isEmpty()) {
      Integer count;
      if (map.containsKey(info)) {
        count = map.get(info);
      } else {
        count = 0;
      }
      if (filter.isEmpty() || filter.componentMatchFilters(component)) {
        count++;
      }
      map.put(info, count);
    }
  }

  public void addFilter(FilterCriterion criterion, String value) {
    // An empty value is logged and dropped, so it never reaches the QueryFilter.
    if (!value.isEmpty()) {
      LOGGER.debug("Add filter " + criterion + " = " + value);
      filter.addFilter(criterion, value);
    } else {
      LOGGER.warn("Skip empty filter " + criterion);
    }
  }

  public void addFilter(FilterCriterion criterion) {
    // The filter value becomes the criterion's own text, so removeFilter must be called with that
    // same text to undo it.
    addFilter(criterion, criterion.toString());
  }

  public void removeFilters(FilterCriterion criterion) {
    LOGGER.debug("Remove filters " + criterion);
    filter.removeFilters(criterion);
  }

  public void removeFilter(FilterCriterion criterion, String value) {
    LOGGER.debug("Remove filter " + criterion + " = " + value);
    filter.removeFilter(criterion, value);
  }

  public void removeAllFilters() {
    LOGGER.debug("Remove all filters");
    filter.removeAllFilters();
  }

  public void queryModel() {
    // Clearing before adding keeps the snapshot equal to the model's list at this moment and not a
    // mix with an older query.
    results.clear();
    results.addAll(model.getComponents());
  }

  public boolean modelIsEmpty() {
    return results.isEmpty();
  }

  @Override
  public ItemTree getItemTree() {
    // Uses the snapshot and the current filters, not the live model as the base class does.
    return filter.process(results);
  }

  public ComponentDependencyTree getDependencyTree(Long id, boolean withSolutions) {
    return model.getDependencyTree(id, withSolutions);
  }

  public Map<String, Boolean> getFilterList(FilterCriterion criterion) {
    // Only the keys of this count map are used below: every non-empty value found among the
    // snapshot's leaves for this criterion.
    Map<String, Integer> countMap = new HashMap<>();
    for (ComponentTree tree : results) {
      for (ModelComponent comp : tree.getLeaves()) {
        addInfoToMap(comp, countMap, criterion);
      }
    }
    // TreeMap keeps the values sorted for display, each marked true when it is currently set as a
    // filter for this criterion.
    Map<String, Boolean> statusMap = new TreeMap<>();
    for (Map.Entry<String, Integer> counter : countMap.entrySet()) {
      statusMap.put(counter.getKey(), filter.isSetAsFilter(criterion, counter.getKey()));
    }
    return statusMap;
  }

  public void downloadPack(Long selectedPackComponent) {
    model.downloadPack(selectedPackComponent);
  }

  public void updatePackPreference(String packFullName, boolean inPreferences) {
    model.updatePackPreference(packFullName, inPreferences);
  }

  public void refresh() {
    model.refresh(-1);
  }

  public void disablePackVersion(String packVersion) {
    model.disablePackVersion(packVersion);
  }

  public List<String> startMigration(String origin, String target) {
    return model.startMigration(origin, target);
  }

}
