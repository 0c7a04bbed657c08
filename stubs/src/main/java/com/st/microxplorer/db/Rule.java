/* Stand-in for the host application's project compatibility rule, not the real host: a regex rewrite of project properties. */
package com.st.microxplorer.db;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * A rewrite of project properties: for every key that matches the key pattern, a value that
 * matches the value pattern is replaced by the replacement (with {@code $1}... groups), and the
 * key is renamed when a key replacement is given. Values are rewritten whole.
 */
public class Rule {

  private static final Logger LOGGER = Logger.getLogger(Rule.class);

  private final Pattern keyPattern;
  private final Pattern valuePattern;
  private final String replacement;
  private final String keyReplacement;
  private String ruleName = "";
  private String parserCondition;

  /**
   * @param mxDbVersion the host database version the rule was written for (not used)
   * @param matcherOnKey the key pattern, matched on the whole key
   * @param matcherPattern the value pattern, matched on the whole value
   * @param matchToPattern the value replacement
   * @param separatorOnValue the separator of value parts; only "__No_Separator" (whole value) is supported
   * @param keyReplacement the key replacement for the key pattern, null to keep the key
   */
  public Rule(String mxDbVersion, String matcherOnKey, String matcherPattern, String matchToPattern,
      String separatorOnValue, String keyReplacement) {
    this.keyPattern = Pattern.compile(matcherOnKey);
    this.valuePattern = Pattern.compile(matcherPattern);
    this.replacement = matchToPattern;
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
    int matched = 0;
    for (String key : props.stringPropertyNames()) {
      Matcher keyMatcher = keyPattern.matcher(key);
      if (keyMatcher.matches()) {
        String value = props.getProperty(key);
        Matcher valueMatcher = valuePattern.matcher(value);
        props.remove(key);
        props.setProperty(keyReplacement == null ? key : keyMatcher.replaceFirst(keyReplacement),
            valueMatcher.matches() ? valueMatcher.replaceFirst(replacement) : value);
        matched++;
      }
    }
    LOGGER.debug("Rule '" + ruleName + "': " + matched + " properties matched");
  }
}
