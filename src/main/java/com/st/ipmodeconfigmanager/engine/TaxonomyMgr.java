package com.st.ipmodeconfigmanager.engine;

import com.st.components.pdscmanager.xml.common.Description;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the taxonomy descriptions of the pack being loaded. One instance serves every pack load,
 * so {@link #initLists(List)} replaces what an earlier pack left.
 */
public class TaxonomyMgr {

  private List<Description> descriptions = new ArrayList<>();

  /**
   * Takes the taxonomy of a new pack.
   *
   * @param taxonomy the pack's taxonomy descriptions
   */
  public void initLists(final List<Description> taxonomy) {
    // A copy, so later changes to the caller's list do not change lookups.
    descriptions = new ArrayList<>(taxonomy);
  }

  /**
   * Finds the taxonomy entry of a component class and group.
   *
   * @param cclass the Cclass
   * @param cgroup the Cgroup; "" for the entry of the class alone
   * @return the entry with that exact Cclass and Cgroup, or null when there is none
   */
  public Description getDescription(final String cclass, final String cgroup) {
    for (Description description : descriptions) {
      // Exact, case-sensitive match, and the first match wins. Each entry's Cclass and Cgroup must
      // not be null.
      if (description.getCclass().equals(cclass) && description.getCgroup().equals(cgroup)) {
        return description;
      }
    }
    return null;
  }
}
