/* Stand-in for the IP mode/config manager library, not the real library: an offered or dependency component filter of a pack. */
package com.st.ipmodeconfigmanager.xml;

import com.st.components.pdscmanager.xml.PdscPackages;
import com.st.components.pdscmanager.xml.components.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A component filter: either a component a pack offers, or a component that a pack condition
 * requires, accepts or denies (a dependency). Its id keys the dependency solver's maps and is the
 * number that appears in dependency expressions. In the third-party database it is an
 * {@code Offer} or {@code Dependency} element; {@link #FilterComponent(Node)} reads back every
 * field that {@link #addNode(Document, String)} writes.
 */
public class FilterComponent {

  private static final String SEPARATOR = ",";
  private static final AtomicLong LAST_ID = new AtomicLong();

  private long id = 0;
  private String name = "";
  private String cclass = "";
  private String cbundle = "";
  private String cgroup = "";
  private String csub = "";
  private String cvariant = "";
  private String cvendor = "";
  private String cversion = "";
  private String capiversion = "";
  private String api = "";
  private String condition = "";
  private String description = "";
  private String doc = "";
  private int maxInstances = 1;
  private boolean defaultVariant = false;
  private String cmpDependencies = "";
  private boolean compliant = true;
  private List<String> componentsDoc = new ArrayList<>();
  private List<String> rteComponents = new ArrayList<>();
  private final List<Long> matchingCmp = new ArrayList<>();
  private final List<Long> internalMatchingCmp = new ArrayList<>();
  private final List<Long> externalMatchingCmp = new ArrayList<>();

  /**
   * An empty filter: id 0, strings "", lists empty, one instance at most.
   */
  public FilterComponent() {
  }

  /**
   * Reads an element written by {@link #addNode(Document, String)}, whatever its name. Absent
   * attributes keep their defaults.
   *
   * @param node the {@code Offer} or {@code Dependency} element
   */
  public FilterComponent(final Node node) {
    final Element element = (Element) node;
    final String idText = element.getAttribute("id");
    id = idText.isEmpty() ? 0 : Long.parseLong(idText.trim());
    name = element.getAttribute("packName");
    cclass = element.getAttribute("Cclass");
    cbundle = element.getAttribute("Cbundle");
    cgroup = element.getAttribute("Cgroup");
    csub = element.getAttribute("Csub");
    cvariant = element.getAttribute("Cvariant");
    cvendor = element.getAttribute("Cvendor");
    cversion = element.getAttribute("Cversion");
    capiversion = element.getAttribute("Capiversion");
    api = element.getAttribute("api");
    condition = element.getAttribute("condition");
    final String instances = element.getAttribute("maxInstances");
    maxInstances = instances.isEmpty() ? 1 : Integer.parseInt(instances.trim());
    defaultVariant = Boolean.parseBoolean(element.getAttribute("isDefaultVariant"));
    doc = element.getAttribute("doc");
    cmpDependencies = element.getAttribute("dependencies");
    readIds(element.getAttribute("matchingCmp"), matchingCmp);
    readIds(element.getAttribute("internalMatchingCmp"), internalMatchingCmp);
    readIds(element.getAttribute("externalMatchingCmp"), externalMatchingCmp);
    final NodeList children = element.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      final Node child = children.item(i);
      switch (child.getNodeName()) {
        case "description":
          description = child.getTextContent();
          break;
        case "ComponentDoc":
          componentsDoc.add(child.getTextContent());
          break;
        case "RteComponent":
          rteComponents.add(child.getTextContent());
          break;
        default:
          break;
      }
    }
  }

  private static void readIds(final String text, final List<Long> ids) {
    for (String s : text.split(SEPARATOR)) {
      if (!s.trim().isEmpty()) {
        ids.add(Long.parseLong(s.trim()));
      }
    }
  }

  /**
   * Writes this filter. The id, maxInstances and isDefaultVariant are always written, other
   * attributes only when not empty; the description, documentation files and RTE lines are child
   * elements.
   *
   * @param document the owner document
   * @param tagName the element name, "Offer" or "Dependency"
   * @return the new element, not yet appended
   */
  public Node addNode(final Document document, final String tagName) {
    final Element element = document.createElement(tagName);
    element.setAttribute("id", Long.toString(id));
    PdscPackages.setIfNotEmpty(element, "Cclass", cclass);
    PdscPackages.setIfNotEmpty(element, "Cbundle", cbundle);
    PdscPackages.setIfNotEmpty(element, "Cgroup", cgroup);
    PdscPackages.setIfNotEmpty(element, "Csub", csub);
    PdscPackages.setIfNotEmpty(element, "Cvariant", cvariant);
    PdscPackages.setIfNotEmpty(element, "Cvendor", cvendor);
    PdscPackages.setIfNotEmpty(element, "Cversion", cversion);
    PdscPackages.setIfNotEmpty(element, "Capiversion", capiversion);
    PdscPackages.setIfNotEmpty(element, "api", api);
    PdscPackages.setIfNotEmpty(element, "condition", condition);
    element.setAttribute("maxInstances", Integer.toString(maxInstances));
    element.setAttribute("isDefaultVariant", Boolean.toString(defaultVariant));
    PdscPackages.setIfNotEmpty(element, "doc", doc);
    PdscPackages.setIfNotEmpty(element, "dependencies", cmpDependencies);
    PdscPackages.setIfNotEmpty(element, "matchingCmp", getMatchingCmp());
    PdscPackages.setIfNotEmpty(element, "internalMatchingCmp", getInternalMatchingCmp());
    PdscPackages.setIfNotEmpty(element, "externalMatchingCmp", getExternalMatchingCmp());
    PdscPackages.setIfNotEmpty(element, "packName", name);
    if (!description.isEmpty()) {
      final Element child = document.createElement("description");
      child.setTextContent(description);
      element.appendChild(child);
    }
    for (String s : componentsDoc) {
      final Element child = document.createElement("ComponentDoc");
      child.setTextContent(s);
      element.appendChild(child);
    }
    for (String s : rteComponents) {
      final Element child = document.createElement("RteComponent");
      child.setTextContent(s);
      element.appendChild(child);
    }
    return element;
  }

  /**
   * A time-based id, unique for each call and strictly increasing within the JVM.
   *
   * @return the current time in milliseconds, or the previous id plus one when that is not greater
   */
  public static long uniqueCurrentTimeMS() {
    while (true) {
      final long last = LAST_ID.get();
      final long next = Math.max(System.currentTimeMillis(), last + 1);
      if (LAST_ID.compareAndSet(last, next)) {
        return next;
      }
    }
  }

  /**
   * Tells whether an offered component satisfies this dependency filter, with CMSIS condition
   * semantics: every non-empty attribute of this filter must match. Cclass, Cbundle, Cgroup, Csub,
   * Cvariant and Cvendor must be equal; Cversion is a minimum version or a range {@code min:max};
   * the offer's Capiversion must be at least this one. A filter without Cclass matches nothing.
   *
   * @param offer the offered component
   * @return true when it matches
   */
  public boolean isMatching(final FilterComponent offer) {
    return offer != null && !cclass.isEmpty()
        && cclass.equals(offer.cclass) && matches(cbundle, offer.cbundle)
        && matches(cgroup, offer.cgroup) && matches(csub, offer.csub)
        && matches(cvariant, offer.cvariant) && matches(cvendor, offer.cvendor)
        && Component.isVersionInRange(offer.cversion, cversion)
        && (capiversion.isEmpty() || (!offer.capiversion.isEmpty()
            && Component.compareVersions(offer.capiversion, capiversion) >= 0));
  }

  private static boolean matches(final String wanted, final String value) {
    return wanted.isEmpty() || wanted.equals(value);
  }

  /** @param offerId id of a matching offered component; a known id is ignored */
  public void addMatchingCmp(final long offerId) {
    addId(matchingCmp, offerId);
  }

  /** @param offerId id of a matching offered component of the same pack */
  public void addInternalMatchingCmp(final long offerId) {
    addId(internalMatchingCmp, offerId);
  }

  /** @param offerId id of a matching offered component of another pack */
  public void addExternalMatchingCmp(final long offerId) {
    addId(externalMatchingCmp, offerId);
  }

  private static void addId(final List<Long> ids, final long offerId) {
    if (!ids.contains(offerId)) {
      ids.add(offerId);
    }
  }

  /** Empties the three matching lists. */
  public void clearMatchingCmp() {
    matchingCmp.clear();
    internalMatchingCmp.clear();
    externalMatchingCmp.clear();
  }

  /** @return the matching offer ids as "id1,id2", "" when none */
  public String getMatchingCmp() {
    return joinIds(matchingCmp);
  }

  /** @return the matching offer ids of the same pack as "id1,id2", "" when none */
  public String getInternalMatchingCmp() {
    return joinIds(internalMatchingCmp);
  }

  /** @return the matching offer ids of other packs as "id1,id2", "" when none */
  public String getExternalMatchingCmp() {
    return joinIds(externalMatchingCmp);
  }

  private static String joinIds(final List<Long> ids) {
    final StringBuilder text = new StringBuilder();
    for (Long offerId : ids) {
      if (text.length() > 0) {
        text.append(SEPARATOR);
      }
      text.append(offerId);
    }
    return text.toString();
  }


  /** @return the id, 0 when none */
  public long getId() {
    return id;
  }

  /** @param id the id */
  public void setId(final long id) {
    this.id = id;
  }

  /** @return the full name of the owning pack, "" when unset */
  public String getName() {
    return name;
  }

  /** @param name the full name of the owning pack */
  public void setName(final String name) {
    this.name = StringUtils.defaultString(name);
  }

  /** @return the Cclass */
  public String getCclass() {
    return cclass;
  }

  /** @param cclass the Cclass */
  public void setCclass(final String cclass) {
    this.cclass = StringUtils.defaultString(cclass);
  }

  /** @return the Cbundle, "" when none */
  public String getCbundle() {
    return cbundle;
  }

  /** @param cbundle the Cbundle */
  public void setCbundle(final String cbundle) {
    this.cbundle = StringUtils.defaultString(cbundle);
  }

  /** @return the Cgroup */
  public String getCgroup() {
    return cgroup;
  }

  /** @param cgroup the Cgroup */
  public void setCgroup(final String cgroup) {
    this.cgroup = StringUtils.defaultString(cgroup);
  }

  /** @return the Csub, "" when none */
  public String getCsub() {
    return csub;
  }

  /** @param csub the Csub */
  public void setCsub(final String csub) {
    this.csub = StringUtils.defaultString(csub);
  }

  /** @return the Cvariant, "" when none */
  public String getCvariantType() {
    return cvariant;
  }

  /** @param cvariant the Cvariant */
  public void setCvariantType(final String cvariant) {
    this.cvariant = StringUtils.defaultString(cvariant);
  }

  /** @return the Cvendor */
  public String getCvendor() {
    return cvendor;
  }

  /** @param cvendor the Cvendor */
  public void setCvendor(final String cvendor) {
    this.cvendor = StringUtils.defaultString(cvendor);
  }

  /** @return the Cversion (a version, or a range for a dependency), "" when none */
  public String getCversion() {
    return cversion;
  }

  /** @param cversion the Cversion */
  public void setCversion(final String cversion) {
    this.cversion = StringUtils.defaultString(cversion);
  }

  /** @return the Capiversion, "" when none */
  public String getCapiversion() {
    return capiversion;
  }

  /** @param capiversion the Capiversion */
  public void setCapiversion(final String capiversion) {
    this.capiversion = StringUtils.defaultString(capiversion);
  }

  /** @return the implemented API as "Cclass:Cgroup", "" when none */
  public String getApi() {
    return api;
  }

  /** @param api the implemented API */
  public void setApi(final String api) {
    this.api = StringUtils.defaultString(api);
  }

  /** @return the PDSC condition id, "" when none */
  public String getCondition() {
    return condition;
  }

  /** @param condition the PDSC condition id */
  public void setCondition(final String condition) {
    this.condition = StringUtils.defaultString(condition);
  }

  /** @return the description, verbatim */
  public String getDescription() {
    return description;
  }

  /** @param description the description */
  public void setDescription(final String description) {
    this.description = StringUtils.defaultString(description);
  }

  /** @return the documentation link */
  public String getDoc() {
    return doc;
  }

  /** @param doc the documentation link */
  public void setDoc(final String doc) {
    this.doc = StringUtils.defaultString(doc);
  }

  /** @return the documentation files, in order */
  public List<String> getComponentsDoc() {
    return componentsDoc;
  }

  /** @param componentsDoc the documentation files */
  public void setComponentsDoc(final List<String> componentsDoc) {
    this.componentsDoc = componentsDoc == null ? new ArrayList<String>()
        : new ArrayList<>(componentsDoc);
  }

  /** @return the RTE_Components.h lines, in order */
  public List<String> getRteComponents() {
    return rteComponents;
  }

  /** @param rteComponents the RTE_Components.h lines */
  public void setRteComponents(final List<String> rteComponents) {
    this.rteComponents = rteComponents == null ? new ArrayList<String>()
        : new ArrayList<>(rteComponents);
  }

  /** @return the maximum number of instances, 1 by default */
  public int getMaxInstances() {
    return maxInstances;
  }

  /** @param maxInstances the maximum number of instances */
  public void setMaxInstances(final int maxInstances) {
    this.maxInstances = maxInstances;
  }

  /** @return whether this is the default variant */
  public boolean isDefaultVariant() {
    return defaultVariant;
  }

  /** @param defaultVariant whether this is the default variant */
  public void setDefaultVariant(final boolean defaultVariant) {
    this.defaultVariant = defaultVariant;
  }

  /** @return the dependency expression, "" when none */
  public String getCmpDependencies() {
    return cmpDependencies;
  }

  /** @param cmpDependencies the dependency expression */
  public void setCmpDependencies(final String cmpDependencies) {
    this.cmpDependencies = StringUtils.defaultString(cmpDependencies);
  }

  /** @return false when the dependency uses criteria that cannot be evaluated */
  public boolean isCompliant() {
    return compliant;
  }

  /** @param compliant whether the dependency can be evaluated */
  public void setCompliant(final boolean compliant) {
    this.compliant = compliant;
  }
}
