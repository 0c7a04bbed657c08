/*
 * Collects model components into PackItems keyed by pack full name, and hands the packs out sorted
 * by global name and then version. Sorting is done lazily: only adding a new pack marks the list
 * dirty, and getPacks re-sorts on the next call.
 */
package com.st.microxplorer.plugins.thirdparty.gui.controller;

import com.st.microxplorer.plugins.thirdparty.model.ModelComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemTree {

  /**
   * Orders packs by global name, breaking ties on the version descriptor so several versions of
   * one pack sit together.
   */
  private static class PackComparator implements Comparator<PackItem> {

    @Override
    public int compare(PackItem first, PackItem second) {
      int result = first.getPackGlobalName().compareTo(second.getPackGlobalName());
      if (result == 0) {
        result = first.getPackVersionDescriptor().compareTo(second.getPackVersionDescriptor());
      }
      return result;
    }
  }

  private static final PackComparator PACK_COMPARATOR = new PackComparator();

  private Map<String, PackItem> packs = new HashMap<>();

  /**
   * Set only when a new pack key appears; adding a component to an existing pack does not change
   * the order, since the comparator reads only pack-level values.
   */
  private boolean modified = false;

  private List<PackItem> orderedPackList = new ArrayList<>();

  public void addComponent(ModelComponent item) {
    // The first component seen for a pack builds its PackItem, so pack-level data comes from that
    // component.
    String packId = item.getPackFullName();
    PackItem pack;
    if (packs.containsKey(packId)) {
      pack = packs.get(packId);
    } else {
      pack = new PackItem(item);
      packs.put(packId, pack);
      modified = true;
    }
    pack.addBundle(item);
  }

  public List<PackItem> getPacks() {
    // The same internal list is returned each time, so changes a caller makes to it last until the
    // next re-sort.
    if (modified) {
      orderedPackList.clear();
      orderedPackList.addAll(packs.values());
      Collections.sort(orderedPackList, PACK_COMPARATOR);
      modified = false;
    }
    return orderedPackList;
  }

  public boolean isEmpty() {
    return packs.isEmpty();
  }

  public int getPackCount() {
    return packs.size();
  }

}
