/* Stand-in for the host application's compatibility file reader, not the real host: reads a pack's compatibility.xml in the stand-in's own format. */
package com.st.microxplorer.db;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the compatibility rules of a pack ({@code CubeMX/compatibility.xml}):
 * <pre>
 * &lt;CompatibilityRules&gt;
 *   &lt;Rule Name="..." Key="key regex" Match="value regex" Replace="replacement"
 *         KeyReplace="key replacement (optional)"
 *         Condition="condition on the MCU under which the rule is skipped (optional)"/&gt;
 * &lt;/CompatibilityRules&gt;
 * </pre>
 * A missing or unreadable file gives no rules.
 */
public class RulesReader {

  private static final Logger LOGGER = Logger.getLogger(RulesReader.class);

  private final ApplicableRules rules = new ApplicableRules();

  /**
   * @param absoluteFilePath the compatibility file
   */
  public RulesReader(String absoluteFilePath) {
    try {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new File(absoluteFilePath)).getDocumentElement();
      NodeList nodes = root.getElementsByTagName("Rule");
      for (int i = 0; i < nodes.getLength(); i++) {
        Element node = (Element) nodes.item(i);
        Rule rule = new Rule("", node.getAttribute("Key"), node.getAttribute("Match"), node.getAttribute("Replace"),
            "__No_Separator", node.hasAttribute("KeyReplace") ? node.getAttribute("KeyReplace") : null);
        rule.setRuleName(node.getAttribute("Name"));
        rule.setParserCondition(node.hasAttribute("Condition") ? node.getAttribute("Condition") : null);
        rules.getlistofRules().add(rule);
      }
    } catch (Exception e) {
      LOGGER.error("Cannot read compatibility rules " + absoluteFilePath + ": " + e.getMessage());
    }
  }

  /** @return the rules read, never null */
  public ApplicableRules getRules() {
    return rules;
  }
}
