package com.st.microxplorer.plugins.thirdparty.gui.controller;

import java.util.Comparator;

/**
 * Orders the versions of one pack, newest first, so the first one is the default version.
 */
public class PackItemComparator implements Comparator<PackItem> {

  @Override
  public int compare(PackItem first, PackItem second) {
    // Arguments are swapped to sort descending, newest version first.
    int result = second.getPackVersionDescriptor().compareTo(first.getPackVersionDescriptor());
    if (result == 0) {
      // Equal versions are ordered by full name, ascending, so the order stays deterministic.
      result = first.getPackFullName().compareTo(second.getPackFullName());
    }
    return result;
  }
}
