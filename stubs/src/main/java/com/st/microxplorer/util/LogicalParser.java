/* Stand-in for the host application's condition parser, not the real host: boolean expressions over the MCU's facts. */
package com.st.microxplorer.util;

import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcu.Middleware;
import com.st.microxplorer.mcu.Mode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Evaluates a condition such as {@code STM32F4 & !(FREERTOS:CMSIS_V2 | TrustZone)} on an MCU.
 * Operators: {@code !}, {@code &}, {@code |} (also {@code not}, {@code and}, {@code or}) and
 * parentheses. A word is true when it names the MCU, its family, sub-family or a core, one of its
 * third-party IPs, a middleware with a mode set, or a set mode written {@code MIDDLEWARE:mode};
 * {@code TrustZone} is true when TrustZone is enabled. Words are compared ignoring case.
 */
public class LogicalParser {

  private static final Logger LOGGER = Logger.getLogger(LogicalParser.class);
  private static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|!|&&?|\\|\\|?|[^\\s()!&|]+)");

  private final Mcu mcu;
  private List<String> tokens;
  private int pos;

  /**
   * @param mcu the MCU whose facts the conditions test
   */
  public LogicalParser(Mcu mcu) {
    this.mcu = mcu;
  }

  /**
   * @param condition the condition
   * @return its value on the MCU; false when it cannot be parsed
   */
  public synchronized boolean checkCondition(String condition) {
    tokens = new ArrayList<>();
    Matcher matcher = TOKEN.matcher(condition);
    int end = 0;
    while (matcher.find() && matcher.start() == end) {
      String token = matcher.group(1);
      switch (token.toLowerCase()) {
        case "and": case "&&": token = "&"; break;
        case "or": case "||": token = "|"; break;
        case "not": token = "!"; break;
        default: break;
      }
      tokens.add(token);
      end = matcher.end();
    }
    pos = 0;
    try {
      if (!condition.substring(end).trim().isEmpty() || tokens.isEmpty()) {
        throw new IllegalArgumentException("unexpected text");
      }
      boolean value = parseOr();
      if (pos != tokens.size()) {
        throw new IllegalArgumentException("unexpected " + tokens.get(pos));
      }
      return value;
    } catch (IllegalArgumentException e) {
      LOGGER.error("Invalid condition '" + condition + "': " + e.getMessage());
      return false;
    }
  }

  private boolean parseOr() {
    boolean value = parseAnd();
    while (accept("|")) {
      value = parseAnd() || value;
    }
    return value;
  }

  private boolean parseAnd() {
    boolean value = parseNot();
    while (accept("&")) {
      value = parseNot() && value;
    }
    return value;
  }

  private boolean parseNot() {
    if (accept("!")) {
      return !parseNot();
    }
    if (accept("(")) {
      boolean value = parseOr();
      if (!accept(")")) {
        throw new IllegalArgumentException("missing )");
      }
      return value;
    }
    if (pos >= tokens.size() || "&|)".contains(tokens.get(pos))) {
      throw new IllegalArgumentException("missing operand");
    }
    return isFact(tokens.get(pos++));
  }

  private boolean accept(String token) {
    if (pos < tokens.size() && tokens.get(pos).equals(token)) {
      pos++;
      return true;
    }
    return false;
  }

  private boolean isFact(String word) {
    if (word.equalsIgnoreCase("TrustZone")) {
      return mcu.getTrustZoneEnable();
    }
    if (word.equalsIgnoreCase(mcu.getName()) || word.equalsIgnoreCase(mcu.getFamily())
        || word.equalsIgnoreCase(mcu.getMcuSubFamily())) {
      return true;
    }
    for (String value : mcu.getCores()) {
      if (word.equalsIgnoreCase(value)) {
        return true;
      }
    }
    for (String value : mcu.getAllThirdPartyIp()) {
      if (word.equalsIgnoreCase(value)) {
        return true;
      }
    }
    int colon = word.indexOf(':');
    IP ip = mcu.getIpByName(colon < 0 ? word : word.substring(0, colon));
    if (ip instanceof Middleware) {
      for (Mode mode : ((Middleware) ip).getAvailableModes()) {
        if (mode.isSet() && (colon < 0 || mode.getName().equalsIgnoreCase(word.substring(colon + 1)))) {
          return true;
        }
      }
    }
    return false;
  }
}
