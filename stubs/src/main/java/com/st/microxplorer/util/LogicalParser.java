/* Stand-in for the host application's condition parser, not the real host: boolean expressions over the MCU's facts. */
package com.st.microxplorer.util;

import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcu.Middleware;
import com.st.microxplorer.mcu.Mode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Evaluates a condition such as {@code STM32F4 & !FREERTOS:CMSIS_V2 | TrustZone} on an MCU: terms
 * joined by {@code &} within {@code |}-separated alternatives, each term optionally negated with
 * {@code !}. A word is true when it names the MCU, its family, sub-family or a core, one of its
 * third-party IPs, or a set middleware mode written {@code MIDDLEWARE:mode}; {@code TrustZone} is
 * true when TrustZone is enabled. Words are compared ignoring case.
 */
public class LogicalParser {

  private final Mcu mcu;

  /**
   * @param mcu the MCU whose facts the conditions test
   */
  public LogicalParser(Mcu mcu) {
    this.mcu = mcu;
  }

  /**
   * @param condition the condition
   * @return its value on the MCU
   */
  public boolean checkCondition(String condition) {
    List<String> facts = facts();
    for (String alternative : condition.split("\\|")) {
      boolean all = true;
      for (String term : alternative.split("&")) {
        term = term.trim();
        boolean negated = term.startsWith("!");
        String word = negated ? term.substring(1).trim() : term;
        all &= facts.stream().anyMatch(word::equalsIgnoreCase) != negated;
      }
      if (all) {
        return true;
      }
    }
    return false;
  }

  private List<String> facts() {
    List<String> facts = new ArrayList<>(Arrays.asList(mcu.getName(), mcu.getFamily(), mcu.getMcuSubFamily()));
    facts.addAll(mcu.getCores());
    facts.addAll(mcu.getAllThirdPartyIp());
    if (mcu.getTrustZoneEnable()) {
      facts.add("TrustZone");
    }
    for (String name : mcu.getMiddlewares()) {
      for (Mode mode : ((Middleware) mcu.getIP(name)).getAvailableModes()) {
        if (mode.isSet()) {
          facts.add(name + ":" + mode.getName());
        }
      }
    }
    return facts;
  }
}
