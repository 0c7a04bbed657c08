/* Stand-in for the pack-description library, not the real library: a <condition> of a .pdsc file. */
package com.st.components.pdscmanager.xml.conditions;

import com.st.components.pdscmanager.xml.PdscPackages;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A {@code <condition id="..">} with its require, accept and deny elements, in document order.
 */
public class Condition {

  /**
   * One require, accept or deny element of a condition with its attributes (Cclass, Dcore,
   * condition, Tcompiler, ...).
   */
  public static class Expression {

    private final String type;
    private final Map<String, String> attributes = new LinkedHashMap<>();

    Expression(final Element element) {
      type = element.getNodeName();
      final NamedNodeMap map = element.getAttributes();
      for (int i = 0; i < map.getLength(); i++) {
        final Node attribute = map.item(i);
        attributes.put(attribute.getNodeName(), attribute.getNodeValue());
      }
    }

    /** @return "require", "accept" or "deny" */
    public String getType() {
      return type;
    }

    /**
     * @param name attribute name as in PDSC, for example "Cclass" or "condition"
     * @return its value, "" when absent
     */
    public String getAttribute(final String name) {
      final String value = attributes.get(name);
      return value == null ? "" : value;
    }

    /** @return every attribute of the element, in document order */
    public Map<String, String> getAttributes() {
      return attributes;
    }
  }

  private final String id;
  private final String description;
  private final List<Expression> expressions = new ArrayList<>();

  /**
   * Reads a condition element.
   *
   * @param node the {@code condition} element
   */
  public Condition(final Node node) {
    final Element element = (Element) node;
    id = element.getAttribute("id");
    description = PdscPackages.getChildText(element, "description");
    final NodeList children = element.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      final Node child = children.item(i);
      final String name = child.getNodeName();
      if (child.getNodeType() == Node.ELEMENT_NODE
          && ("require".equals(name) || "accept".equals(name) || "deny".equals(name))) {
        expressions.add(new Expression((Element) child));
      }
    }
  }

  /** @return the condition id */
  public String getId() {
    return id;
  }

  /** @return the condition description, "" when absent */
  public String getDescription() {
    return description;
  }

  /** @return the require, accept and deny elements in document order */
  public List<Expression> getExpressions() {
    return expressions;
  }
}
