/* Stand-in for the host application's project compatibility rule, not the real host: a regex rewrite of project properties. */
package com.st.microxplorer.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * A rewrite of project properties: for every key that matches the key pattern, the value (or each
 * part of it, cut at the separator) that matches the value pattern is replaced by the replacement
 * (with {@code $1}... groups), and the key is renamed when a key replacement is given.
 */
public class Rule {

  private static final Logger LOGGER = Logger.getLogger(Rule.class);

  /** Separator that keeps the value whole. */
  public static final String NO_SEPARATOR = "__No_Separator";

  private final String mxDbVersion;
  private final Pattern keyPattern;
  private final Pattern valuePattern;
  private final String replacement;
  private final String separator;
  private final String keyReplacement;
  private String ruleName = "";
  private String parserCondition;

  /**
   * @param mxDbVersion the host database version the rule was written for, "" when any
   * @param matcherOnKey the key pattern, matched on the whole key
   * @param matcherPattern the value pattern, matched on the whole value or part
   * @param matchToPattern the value replacement
   * @param separatorOnValue the separator of the value parts, {@link #NO_SEPARATOR} or null to keep it whole
   * @param keyReplacement the key replacement for the key pattern, null to keep the key
   */
  public Rule(String mxDbVersion, String matcherOnKey, String matcherPattern, String matchToPattern,
      String separatorOnValue, String keyReplacement) {
    this.mxDbVersion = mxDbVersion;
    this.keyPattern = Pattern.compile(matcherOnKey);
    this.valuePattern = Pattern.compile(matcherPattern);
    this.replacement = matchToPattern;
    this.separator = separatorOnValue;
    this.keyReplacement = keyReplacement;
  }

  /**
   * @param ruleName the name shown in the log
   */
  public void setRuleName(String ruleName) {
    this.ruleName = ruleName;
  }

  /** @return the condition on the MCU, null when none */
  public String getParserCondition() {
    return parserCondition;
  }

  /**
   * @param condition the condition on the MCU, null when none
   */
  public void setParserCondition(String condition) {
    parserCondition = condition;
  }

  /**
   * Rewrites the properties in place.
   * @param props the project properties
   */
  public void applyCompatibilityRules(Properties props) {
    int changed = 0;
    for (String key : new ArrayList<>(props.stringPropertyNames())) {
      Matcher keyMatcher = keyPattern.matcher(key);
      if (!keyMatcher.matches()) {
        continue;
      }
      String value = props.getProperty(key);
      String newValue;
      if (separator == null || separator.isEmpty() || NO_SEPARATOR.equals(separator)) {
        newValue = rewrite(value);
      } else {
        List<String> parts = new ArrayList<>();
        for (String part : value.split(Pattern.quote(separator), -1)) {
          parts.add(rewrite(part));
        }
        newValue = String.join(separator, parts);
      }
      String newKey = keyReplacement == null ? key : keyMatcher.replaceFirst(keyReplacement);
      if (!newKey.equals(key) || !newValue.equals(value)) {
        props.remove(key);
        props.setProperty(newKey, newValue);
        changed++;
      }
    }
    LOGGER.debug("Rule '" + ruleName + "' (db " + mxDbVersion + "): " + changed + " properties rewritten");
  }

  private String rewrite(String value) {
    Matcher matcher = valuePattern.matcher(value);
    return matcher.matches() ? matcher.replaceFirst(replacement) : value;
  }
}
