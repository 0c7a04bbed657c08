/*
 * Parses one ThirdPartySoftwarePack catalog element and writes it back as XML. create checks the
 * node name, reads the mandatory Vendor, Name and Version attributes and the optional ones, then
 * hands the child nodes to the shared fillPackWithSubNodes. addNode lets the base class write the
 * common attributes and children, then adds this class's own attributes to the same element.
 * setStatus moves the populate string between states, and the inherited getStatus reads that
 * string. setCompatibility turns a numeric code into compatibilityStatus, which isCompatible then
 * reads.
 */
package com.st.microxplorer.plugins.thirdparty.xml;

import com.st.ipmodeconfigmanager.xml.FilterComponent;
import com.st.ipmodeconfigmanager.xml.FilterDevice;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Describe a third party software pack (read from the server)
 *
 */
public class XmlThirdPartyPack extends XmlPack {

    private boolean compatibilityFile = false;
    private String labelVersion = "";
    /**
     * Starts at 1, which isCompatible reads as compatible. setCompatibility sets it to 1, -1 or 0.
     * Only status 0 comes with the min/max version bounds below.
     */
    private int compatibilityStatus = 1;
    private String minVersion = "";
    private String maxVersion = "";
    private String ipMode = "";
    private String ipConfig = "";
    private String deprecationDate = "";
    private String replacement = "";

    public XmlThirdPartyPack(String vendor, String name, String version) {
        super(vendor, name, version);
    }

    /**
     * set the compatibility status
     * @param compatibility the compatibility code followed by the min and max version of the target IDE
     */
    public void setCompatibility(List<Object> compatibility) {
        // The list must not be empty and its first element must be an Integer, or get or the cast
        // throws.
        int coreCompatibility = (Integer) compatibility.get(0);
        int nbEltInList = compatibility.size();
        // An unlisted code leaves compatibilityStatus and both version bounds as they were.
        switch (coreCompatibility) {
            case 10:
                compatibilityStatus = 1;
                break;
            case 23:
                compatibilityStatus = -1;
                break;
            case 24:
                compatibilityStatus = 0;
                 // For code 24 the remaining elements are version strings. For example, [24, "a"]
                 // sets only minVersion, and [24, "a", "b"] sets both bounds. A list of size 1 or
                 // larger than 3 leaves both bounds unchanged.
                 if (nbEltInList == 2 ) {
                     minVersion=(String)compatibility.get(1);
                 } else if (nbEltInList == 3 ) {
                     minVersion=(String)compatibility.get(1);
                     maxVersion=(String)compatibility.get(2);
                 }
                break;
            default:
        }
    }

    /**
     * @return the compatible Minimum version of the main application,
     */
    public String getMinVersion() {
        return minVersion;
    }

    /**
     * @return the compatible Maximum version of the main application
     */
    public String getMaxVersion() {
        return maxVersion;
    }

    /**
     * @return the deprecationDate
     */
    @Override
    public String getDeprecationDate() {
        return deprecationDate;
    }

    /**
     * @return true if is deprecated
     */
    @Override
    public boolean isDeprecated() {
        // Deprecation depends only on a non-empty date. A replacement alone does not mark the pack
        // deprecated.
        return !deprecationDate.isEmpty();
    }

    /**
     * @return the replacement
     */
    @Override
    public String getReplacement() {
        return replacement;
    }

    /**
     * @return true if has replacement
     */
    @Override
    public boolean hasReplacement() {
        return !replacement.isEmpty();
    }

    /**
     * @return the ipMode
     */
    @Override
    public String getIpMode() {
        return ipMode;
    }

    /**
     * @return the ipConfig
     */
    @Override
    public String getIpConfig() {
        return ipConfig;
    }

    @Override
    public boolean isCompatible() {
        // Status 0 (version-bounded) and -1 both give false here. Callers who need to tell them
        // apart read getCompatibilityStatus.
        return compatibilityStatus == 1;
    }

    public int getCompatibilityStatus() {
        return compatibilityStatus;
    }

    /**
     * @return list of supported cores from supported devices section
     */
    public List<String> getSupportedCores() {
        List<String> cores = new ArrayList<>();
        // Collects each distinct non-empty core from the accept filters of every supported-device
        // section, in the order first seen. Deny filters are never consulted.
        for (SupportedDevice device : devices) {
            //only verify accept filter
            if (!device.getAcceptList().isEmpty()) {
                List<FilterDevice> filterDevices = device.getAcceptList();
                //search for cores in filter device tag
                for (FilterDevice filterDevice : filterDevices) {
                    if (!filterDevice.getCore().isEmpty()) {
                        String core = filterDevice.getCore();
                        if (!cores.contains(core)) {
                            cores.add(core);
                        }
                    }
                }
            }
        }
        return cores;
    }
    
    public boolean hasLabelModeForSTM32() {
        // The compare is case-sensitive, so only "true" counts. The default label is "false".
        return label.equals("true");
    }

    /**
     * @return the labelVersion
     */
    public String getLabelVersion() {
        return labelVersion;
    }

    /**
     * @param labelVersion the labelVersion to set
     */
    public void setLabelVersion(String labelVersion) {
        this.labelVersion = labelVersion;
    }

    /**
     * @param deprecationDate the deprecationDate to set
     */
    @Override
    public void setDeprecationDate(String deprecationDate) {
        this.deprecationDate = deprecationDate;
    }

    /**
     * @param replacement the replacement to set
     */
    @Override
    public void setReplacement(String replacement) {
        this.replacement = replacement;
    }

    /**
     * @param ipMode the ipMode to set
     */
    @Override
    public void setIpMode(String ipMode) {
        this.ipMode = ipMode;
    }

    /**
     * @param ipConfig the ipConfig to set
     */
    @Override
    public void setIpConfig(String ipConfig) {
        this.ipConfig = ipConfig;
    }

    /**
     * @return true if the pack is populated
     */
    public boolean isPopulate() {
        boolean bRet = false;
        // Either downloaded state counts, compared ignoring case. getStatus in the base class
        // switches case-sensitively, so "packdownloaded" makes this true while getStatus returns
        // NOT_DOWNLOADED.
        if (populate.equalsIgnoreCase("PackDownloaded") || populate.equalsIgnoreCase("PackDownloadedWithIpMode")) {
            bRet = true;
        }
        return bRet;
    }

    @Override
    public Element addNode(Document document) {
        // The base call has already written Vendor, Name, Version, Populate, License and the child
        // elements. The attributes below go onto that same element.
        Element nodeElement = super.addNode(document);
        // IpMode and IpConfig are always written, even when empty.
        nodeElement.setAttribute("IpMode", ipMode);
        nodeElement.setAttribute("IpConfig", ipConfig);
        if (!deprecationDate.isEmpty()) {
            nodeElement.setAttribute("Deprecated", deprecationDate);
            // Replacement is written only inside the deprecated branch, so a replacement with an
            // empty deprecation date does not appear in the output.
            if (!replacement.isEmpty()) {
                nodeElement.setAttribute("Replacement", replacement);
            }
        }
        // Written as "true" or "false". create reads it back with Boolean.valueOf.
        nodeElement.setAttribute("Compatibility", String.valueOf(compatibilityFile));
        nodeElement.setAttribute("MadeForSTM32", label);
        nodeElement.setAttribute("LabelVersion", labelVersion);
        return nodeElement;
    }

    /**
     *
     * @param swPack
     * @return true if the vendor, name version is the same than the actual
     * pack
     */
    public boolean isSame(XmlPack swPack) {
        boolean bRet = false;
        // Identity is compared ignoring case here, while match compares exactly.
        if (this.vendor.equalsIgnoreCase(swPack.getVendor())
                && this.name.equalsIgnoreCase(swPack.getName())
                && this.version.equalsIgnoreCase(swPack.getVersion())) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * Set the application status
     */
    @Override
    public void setStatus(SoftwarePackStatus newLocalStatus) {
        // Once populate is "PackDownloadedWithErrors", no later status change applies, and
        // getStatus reports it as NOT_DOWNLOADED through its default branch.
        if (!"PackDownloadedWithErrors".equals(populate)) {
            switch (newLocalStatus) {
                case DOWNLOADED:
                    // The IP-mode flag survives a remove/download cycle. For example,
                    // MUST_BE_DOWNLOADED then DOWNLOADED gives "PackDownloadedWithIpMode". A
                    // following NOT_DOWNLOADED then returns it to "PackMustBeDownloaded" instead
                    // of "PackNotDownloaded".
                    if (populate.contentEquals("PackMustBeDownloaded")) {
                        populate = "PackDownloadedWithIpMode";
                    } else {
                        populate = "PackDownloaded";
                    }
                    break;
                    
                case DOWNLOADED_WITH_IPMODE_IPCONFIG:
                    populate = "PackDownloadedWithIpMode";
                    break;
                    
                case MUST_BE_DOWNLOADED:
                    populate = "PackMustBeDownloaded";
                    break;
                    
                case NOT_DOWNLOADED:
                    if (populate.contentEquals("PackDownloadedWithIpMode")) {
                        populate = "PackMustBeDownloaded";
                    } else {
                        populate = "PackNotDownloaded";
                    }
                    break;
                    
                case ERROR:
                    populate = "PackDownloadedWithErrors";
                    break;
                    
                // Any other status resets the pack to not downloaded.
                default:
                    populate = "PackNotDownloaded";
                    break;
            }
        }
    }

    @Override
    public void setCompatibilityFile(boolean newStatus) {
        compatibilityFile = newStatus;

    }

    @Override
    public boolean hasCompatibilityFile() {
        return compatibilityFile;
    }

    /**
     * @return the classes offered by the components, without duplicates
     */
    public List<String> getOfferedClassList() {
        // Gathers the Cclass of every offered component across all component sections, without
        // duplicates and in the order first seen.
        List<String> cClassList = new ArrayList<>();
        for (Components component : components) {
            List<FilterComponent> filterComponents = component.getOfferComponents();
            for (FilterComponent filterComponent : filterComponents) {
                String cClass = filterComponent.getCclass();
                if (!cClassList.contains(cClass)) {
                    cClassList.add(cClass);
                }
            }
        }
        return cClassList;
    }

    /**
     * Exact, case-sensitive comparison. A null argument makes contentEquals throw
     * NullPointerException.
     */
    public boolean match(String vendor, String packName, String packVersion) {
        return getVendor().contentEquals(vendor) && getName().contentEquals(packName) && getVersion().contentEquals(packVersion);
    }

    @Override
    protected Element createRootNode(Document document) {
        // This root name is the one create requires, so an element produced by addNode can be
        // parsed again by create.
        return document.createElement("ThirdPartySoftwarePack");
    }

    /**
     * Decode an element of an XML tree into a XmlPack element
     *
     * @param node element of the catalog XML tree
     * @return the software pack description
     * @throws XmlPack.MissingMandatoryAttributeException
     * @throws XmlPack.WrongNodeNameException
     * @see XmlPack.MissingMandatoryAttributeException
     * @see XmlPack.WrongNodeNameException
     */
    public static XmlThirdPartyPack create(Node node) throws XmlPack.MissingMandatoryAttributeException, XmlPack.WrongNodeNameException {
        // Any other element name is rejected before any attribute is read.
        if (node.getNodeName().equals("ThirdPartySoftwarePack")) {
            NamedNodeMap nodeMap = node.getAttributes();

            // The attributes are checked in the order Vendor, Name, Version. When several are
            // missing, the exception reports the first one in that order.
            String vendor = getMandatoryValue(nodeMap, "Vendor", XmlPack.MissingMandatoryAttribute.VENDOR);
            String name = getMandatoryValue(nodeMap, "Name", XmlPack.MissingMandatoryAttribute.NAME);
            String version = getMandatoryValue(nodeMap, "Version", XmlPack.MissingMandatoryAttribute.VERSION);

            XmlThirdPartyPack pack = new XmlThirdPartyPack(vendor, name, version);

            // Each optional attribute falls back to the field's initial value. For example, a
            // missing Populate keeps "PackNotDownloaded", so getStatus gives NOT_DOWNLOADED.
            pack.deprecationDate = getValueIfPresent(nodeMap, "Deprecated", pack.deprecationDate);
            pack.replacement = getValueIfPresent(nodeMap, "Replacement", pack.replacement);
            pack.ipMode = getValueIfPresent(nodeMap, "IpMode", pack.ipMode);
            pack.ipConfig = getValueIfPresent(nodeMap, "IpConfig", pack.ipConfig);
            pack.populate = getValueIfPresent(nodeMap, "Populate", pack.populate);
            pack.license = getValueIfPresent(nodeMap, "License", pack.license);
            // Boolean.valueOf yields true only for "true" in any letter case. Any other present
            // value becomes false.
            pack.compatibilityFile = getValueIfPresent(nodeMap, "Compatibility", Boolean.valueOf(pack.compatibilityFile));

            // Read after the other attributes. LabelVersion is taken only when MadeForSTM32 is
            // present.
            fillPackLabel(pack, nodeMap);

            // Keywords, supported devices, components, APIs and the pack description come from the
            // child elements. They are appended to the lists already held by the new pack.
            fillPackWithSubNodes(pack, node.getChildNodes());

            return pack;

        } else {
            throw new XmlPack.WrongNodeNameException();
        }
    }

    private static void fillPackLabel(XmlThirdPartyPack pack, NamedNodeMap nodeMap) {
        // Without MadeForSTM32, label stays "false" and labelVersion stays empty, even when a
        // LabelVersion attribute exists.
        Node labelNode = nodeMap.getNamedItem("MadeForSTM32");
        if (labelNode != null) {
            String newLabel = labelNode.getNodeValue();
            if (newLabel != null) {
                pack.label = newLabel;
                Node labelVersionNode = nodeMap.getNamedItem("LabelVersion");
                if (labelVersionNode != null) {
                    String newLabelVersion = labelVersionNode.getNodeValue();
                    if (newLabelVersion != null) {
                        pack.labelVersion = newLabelVersion;
                    }
                }
            }

        }
    }
 
}
