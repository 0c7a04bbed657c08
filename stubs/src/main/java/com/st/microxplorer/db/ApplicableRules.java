/* Stand-in for the host application's set of compatibility rules, not the real host. */
package com.st.microxplorer.db;

import java.util.ArrayList;
import java.util.List;

/**
 * The compatibility rules read from one file, in file order.
 */
public class ApplicableRules {

  private final List<Rule> rules = new ArrayList<>();

  /** @return the rules, a mutable list */
  public List<Rule> getlistofRules() {
    return rules;
  }
}
