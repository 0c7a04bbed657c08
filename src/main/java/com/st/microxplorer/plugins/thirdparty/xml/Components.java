package com.st.microxplorer.plugins.thirdparty.xml;

import com.st.ipmodeconfigmanager.xml.FilterComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Components in db file are used to update Mode Config information.
 * Store information from db components attribute.
 */
public final class Components {
  private final static Logger LOGGER = LogManager.getLogger(Components.class);
  /** Component identifier. */
  private String id = "";
  /** List of Offered Components. */
  private List<FilterComponent> offeredComponents = new ArrayList<FilterComponent>();
  /** List of Dependency Components. */
  private List<FilterComponent> dependencyComponents = new ArrayList<FilterComponent>();
  /** Flag to know if this component is compliant. */
  private boolean compliant = true;
  
  /**
   * Constructor
   * @param id of the Components
   */
  public Components(final String id) {
    // A Components object built from an id starts compliant with empty offer and dependency lists.
    this.id = id;
  }
  
  /**
   * Parsing of Component information.
   * @param node : xml node to analyse
   */
  public Components(final Node node) {
    // A node with another name yields an instance with an empty id and empty lists, and no error
    // is raised.
    if (node.getNodeName().equals("Components")) {
      final NamedNodeMap nodeMap = node.getAttributes();
      if (nodeMap.getNamedItem("id") != null) {
        id = nodeMap.getNamedItem("id").getNodeValue();
      }
      
      // Get SubNode
      final NodeList subNodeList = node.getChildNodes();
      // The loop reads only direct children; text and comment nodes fall through to the default
      // branch.
      for (int count = 0; count < subNodeList.getLength(); count++) {
        final Node subNode = subNodeList.item(count);
        switch (subNode.getNodeName()) {
        case "Offer":
          getAllOfferComponent(subNode);
          break;
        case "Dependency":
          getAllDependencyComponent(subNode);
          break;
        // "deny" children are only logged and then dropped, so they are missing when the node is
        // written back.
        case "deny":
          LOGGER.warn("no more used node DenyComponent");
          break;
        default:
          break;
        }
      }
    }
  }
  
  /**
   * Adds the Components node with its attributes and child.
   * @param document : document used to create node
   * @return the create node
   */
  public Node addNode(final Document document) {
    final Element nodeElement = document.createElement("Components");
    // The id attribute is always written, even when it is empty.
    nodeElement.setAttribute("id", id);
    for (final FilterComponent filter : offeredComponents) {
      final Node subNode = filter.addNode(document, "Offer");
      nodeElement.appendChild(subNode);
    }
    for (final FilterComponent filter : dependencyComponents) {
      // Every offer is written back, but only compliant dependencies are; a read-and-write cycle
      // can drop dependencies.
      if (filter.isCompliant()) {
        final Node subNode = filter.addNode(document, "Dependency");
        nodeElement.appendChild(subNode);
      }
    }
    return nodeElement;
  }
  
  /**
   * accessor of the component compliance state.
   * @return :  component compliance state.
   */
  public boolean isCompliant() {
    return compliant;
  }
  
  /**
   * Getter Id attribute.
   * @return the id attribute
   */
  public String getId() {
    return id;
  }
  
  /**
   * Setter of the offered component filter list.
   * @param filterList : to set
   */
  public void setOfferComponents(final List<FilterComponent> filterList) {
    // Entries are copied into the existing list, so later changes to the argument do not affect
    // this object; null clears the list.
    offeredComponents.clear();
    if (filterList != null) {
      offeredComponents.addAll(filterList);
    }
  }
  
  /**
   * Setter of the dependency component filter list .
   * @param filterList : to set
   */
  public void setDependencyComponents(final List<FilterComponent> filterList) {
    dependencyComponents.clear();
    if (filterList != null) {
      dependencyComponents.addAll(filterList);
    }
  }
  
  /**
   * getter for the offered component filter list.
   * @return filterList : to get
   */
  public List<FilterComponent> getOfferComponents() {
    // The live internal list is returned, so changes by callers alter what addNode writes.
    return offeredComponents;
  }
  
  /**
   * getter for the dependency component filter list .
   * @return filterList : to get
   */
  public List<FilterComponent> getDependencyComponents() {
    return dependencyComponents;
  }
  
  /*************************************************************
   * Methods to get all offer Components in db files.
   * @param node to analyse
   *************************************************************/
  private void getAllOfferComponent(final Node node) {
    // Both helpers recheck the node name, so they ignore a node passed from anywhere other than
    // the matching switch branch.
    if (node.getNodeName().equals("Offer")) {
      final FilterComponent filter = new FilterComponent(node);
      offeredComponents.add(filter);
    }
  }
  
  /*************************************************************
   * Methods to get all dependency Components in db files.
   * @param node to analyse
   *************************************************************/
  private void getAllDependencyComponent(final Node node) {
    if (node.getNodeName().equals("Dependency")) {
      final FilterComponent filter = new FilterComponent(node);
      dependencyComponents.add(filter);
    }
  }
}
