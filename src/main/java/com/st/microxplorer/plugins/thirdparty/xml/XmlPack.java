package com.st.microxplorer.plugins.thirdparty.xml;

import com.st.components.pdscmanager.xml.apis.Api;
import com.st.microxplorer.util.VersionDescriptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Generic class for software Pack descriptor stored in the Xml catalogs.
 */
public abstract class XmlPack {

    /**
     * Exception to use when parsing an attribute that fail to load with error
     */
    public static class MissingMandatoryAttributeException extends Exception {
        public final MissingMandatoryAttribute attribute;

        public MissingMandatoryAttributeException(MissingMandatoryAttribute attribute) {
            this.attribute = attribute;
        }
    }

    /**
     * Throw when trying to create a {@link XmlPack} from an {@link Node}. Indicate that the Node name is wrong.
     */
    public static class WrongNodeNameException extends Exception {
    }

    /**
     * Indicate the attribute that is missing when creating an {@link XmlPack}.
     */
    public enum MissingMandatoryAttribute {
        VENDOR,
        NAME,
        VERSION
    }

    protected String name = "";
    protected final String fullName;
    protected final String globalName;
    protected String version = "";
    protected VersionDescriptor versionDescriptor = null;
    protected String vendor = "";
    protected String populate = "PackNotDownloaded";
    protected String packDescription = "";
    protected String description = "";
    protected String license = "";
    protected String label = "false";

    protected List<String> keyWords = new ArrayList<>();
    protected List<Api> apis = new ArrayList<>();
    protected List<SupportedDevice> devices = new ArrayList<>();
    protected List<Components> components = new ArrayList<>();

    /**
     * Create a pack
     *
     * @param vendor  vendor of the Pack
     * @param name    name of the Pack
     * @param version version of the Pack
     */
    protected XmlPack(String vendor, String name, String version) {
        this.name = name;
        this.version = version;
        this.vendor = vendor;
        this.fullName = createFullName(vendor, name, version);
        this.globalName = createGlobalName(vendor, name);
    }


    /**
     * @return the vendor
     */
    public String getVendor() {
        return vendor;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the fullName
     */
    public String getFullName() {
        return fullName;
    }

    /**
     * @return vendor name + "." + name
     */
    public String getGlobalName() {
        return globalName;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @return version of the pack as major.minor.patch
     */
    public VersionDescriptor getVersionDescriptor() {
        // Parsed lazily on first call and cached; later changes to version are not reflected
        // because version is never reassigned after construction.
        if (versionDescriptor == null) {
            versionDescriptor = new VersionDescriptor(version);
        }

        return versionDescriptor;
    }

    /**
     * @return the keyWords
     */
    public List<String> getKeyWords() {
        return keyWords;
    }

    /**
     * Appends rather than replaces, so calling this twice accumulates entries and duplicates are
     * kept.
     */
    public void setKeyWords(List<String> keywordList) {
        keyWords.addAll(keywordList);
    }

    /**
     * @return the apis
     */
    public List<Api> getApis() {
        return apis;
    }

    /**
     * Appends to the existing list; earlier apis are never cleared.
     */
    public void setApis(List<Api> apiList) {
        this.apis.addAll(apiList);
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * method to set the label
     *
     * @param label the label to set
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @return status of the pack (installed, download... )
     */
    public SoftwarePackStatus getStatus() {
        // Any populate value not listed, including "PackDownloadedWithErrors", reports
        // NOT_DOWNLOADED.
        switch (populate) {
            case "PackDownloaded":
                return SoftwarePackStatus.DOWNLOADED;
            case "PackMustBeDownloaded":
                return SoftwarePackStatus.MUST_BE_DOWNLOADED;
            case "PackNotDownloaded":
                return SoftwarePackStatus.NOT_DOWNLOADED;
            case "PackDownloadedWithIpMode":
                return SoftwarePackStatus.DOWNLOADED_WITH_IPMODE_IPCONFIG;
            default:
                return SoftwarePackStatus.NOT_DOWNLOADED;
        }
    }

    /**
     * @return the populate status
     */
    public String getPopulate() {
        return populate;
    }

    /**
     * Set the application status
     */
    public abstract void setStatus(SoftwarePackStatus status);

    /**
     * @return the PackDescription
     */
    public String getPackDescription() {
        return packDescription;
    }

    /**
     * @param packDescription the PackDescription to set
     */
    public void setPackDescription(String packDescription) {
        this.packDescription = packDescription;
    }

    /**
     * @return the license
     */
    public String getLicense() {
        return license;
    }

    /**
     * @param license the license to set
     */
    public void setLicense(String license) {
        this.license = license;
    }

    /**
     * @return the deprecationDate
     */
    public abstract String getDeprecationDate();

    /**
     * @return true if is deprecated
     */
    public abstract boolean isDeprecated();

    /**
     * Set the deprecationDate
     */
    public abstract void setDeprecationDate(String deprecationDate);

    /**
     * @return the replacement
     */
    public abstract String getReplacement();

    /**
     * @return true if has replacement
     */
    public abstract boolean hasReplacement();

    /**
     * Set the replacement
     */
    public abstract void setReplacement(String replacement);

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return true if the pack has its own compatibility file
     */
    public abstract boolean hasCompatibilityFile();

    /**
     * Set the compatibility file presence
     */
    public abstract void setCompatibilityFile(boolean compatibilityFile);

    /**
     * @return the ipMode
     */
    public abstract String getIpMode();

    /**
     * Set the ipMode
     */
    public abstract void setIpMode(String ipMode);

    /**
     * @return the ipConfig
     */
    public abstract String getIpConfig();

    /**
     * Set the ipConfig
     */
    public abstract void setIpConfig(String ipConfig);

    /**
     * @return the filters on the software
     */
    public List<SupportedDevice> getSupportedDeviceList() {
        return devices;
    }

    /**
     * @param supportedDevice filter on the software
     */
    public void addSupportedDevice(SupportedDevice supportedDevice) {
        devices.add(supportedDevice);
    }

    /**
     * @return the components
     */
    public List<Components> getComponentList() {
        return components;
    }

    /**
     * @param reqComponent components needed
     */
    public void addComponents(Components reqComponent) {
        components.add(reqComponent);
    }

    /**
     * @param document
     * @return root node of the {@link XmlPack}
     */
    public Element addNode(Document document) {
        Element nodeElement = createRootNode(document);

        // Vendor, Name and Version are written first because create() treats them as mandatory
        // when reading the node back.
        nodeElement.setAttribute("Vendor", vendor);
        nodeElement.setAttribute("Name", name);
        nodeElement.setAttribute("Version", version);
        nodeElement.setAttribute("Populate", populate);

        if (!license.isEmpty()) {
            nodeElement.setAttribute("License", license);
        }

        // Empty collections and strings produce no child element, so a round trip through create()
        // leaves them at their defaults.
        if (!keyWords.isEmpty()) {
            Element keyWordsEt = document.createElement("KeyWords");
            for (String s : keyWords) {
                Element clKeyWordElt = document.createElement("KeyWord");
                clKeyWordElt.setTextContent(s);
                keyWordsEt.appendChild(clKeyWordElt);
            }
            nodeElement.appendChild(keyWordsEt);
        }

        if (!apis.isEmpty()) {
            Element apisElt = document.createElement("apis");
            for (Api api : apis) {
                Node node = api.createNode(document);
                apisElt.appendChild(node);
            }
            nodeElement.appendChild(apisElt);
        }

        // Each SupportedDevices and Components entry becomes its own sibling element, matching how
        // fillPackWithSubNodes adds one object per such child.
        for (SupportedDevice supportedDevice : devices) {
            Node subNode = supportedDevice.addNode(document);
            nodeElement.appendChild(subNode);
        }
        for (Components reqComponent : components) {
            Node subNode = reqComponent.addNode(document);
            nodeElement.appendChild(subNode);
        }

        if (!packDescription.isEmpty()) {
            Node subNode = document.createElement("PackDescription");
            subNode.setTextContent(packDescription);
            nodeElement.appendChild(subNode);
        }

        return nodeElement;
    }

    /**
     * @param mcuVendor    vendor stored into the MCU
     * @param mcuCores     the core stored into the MCU
     * @param mcuFamily    the family stored into the MCU
     * @param mcuSubFamily the Subfamily stored into the MCU
     * @param mcuDName     the Device Name stored into the MCU
     * @return true if the MCU is compatible with the soft decsribed in the Pack
     */
    public boolean isVerified(String mcuVendor, List<String> mcuCores, String mcuFamily, String mcuSubFamily, String mcuDName) {
        // Only the outcome of the last device checked counts: each loop pass resets the counters,
        // and bRet set true by an earlier device stays true unless a later device without
        // constraints on an STM32MP1 family sets it false.
        boolean bRet = false;
        int isDenyNumber = 0;
        boolean isAccept = false;

        for (SupportedDevice device : devices) {
            isDenyNumber = 0;
            isAccept = false;
            // A device with no constraints ends the search at once; it accepts every family except
            // those whose name contains "STM32MP1".
            if (!device.hasConstraints()) {
                if (mcuFamily.contains("STM32MP1")) {
                    bRet = false;
                } else {
                    bRet = true;
                }
                break; // no constraints so no deny
            } else {
                // Deny is counted per core; the device is rejected only when every core is denied.
                // With cores [A, B] and only A denied, isDenyNumber is 1 of 2 and the accept check
                // still runs.
                for (String mcuCore : mcuCores) {
                    // check deny
                    if (device.isDeny(mcuVendor, mcuCore, mcuFamily, mcuSubFamily, mcuDName)) {
                        isDenyNumber++;
                    }
                }
                // With an empty core list both sides are 0, so the loop stops here and the result
                // is whatever earlier devices produced.
                if (isDenyNumber == mcuCores.size()) {
                    break; // all cores are deny so no accept
                }
                // One accepted core is enough for this device to accept.
                for (String mcuCore : mcuCores) {
                    // check accept
                    if (device.isAccept(mcuVendor, mcuCore, mcuFamily, mcuSubFamily, mcuDName)) {
                        isAccept = true;
                        break;
                    }
                }
                if (isAccept) {
                    bRet = true;
                }
            }
        }
        return bRet;
    }

    /**
     * Only the first supported device section is checked.
     *
     * @param mcuVendor       vendor stored into the MCU
     * @param filterVendor    vendor described in the filter
     * @param mcuCore         the core stored into the MCU
     * @param filterCore      the core described in the filter
     * @param mcuFamily       the family stored into the MCU
     * @param filterFamily    the family described in the filter
     * @param mcuSubFamily    the Subfamily stored into the MCU
     * @param filterSubFamily the Subfamily described in the filter
     * @param mcuDName        the Device Name stored into the MCU
     * @param filterDName     the Device Name described in the filter
     * @return true if the MCU is compatible with the soft decsribed in the Pack
     */
    public boolean isVerified(String mcuVendor, String filterVendor, String mcuCore, String filterCore, String mcuFamily,
                              String filterFamily, String mcuSubFamily, String filterSubFamily, String mcuDName, String filterDName) {
        boolean bRet = false;
        // Only the first device section is used, as the method header says; an empty device list
        // gives false.
        Iterator<SupportedDevice> iterator = devices.iterator();
        if (iterator.hasNext()) {
            SupportedDevice device = iterator.next();
            if (!device.hasConstraints()) {
                bRet = true; // no constraints so no deny, require and accept
            } else {
                // not denied, required and accepted
                if (!device.isDeny(mcuVendor, filterVendor, mcuCore, filterCore, mcuFamily, filterFamily, mcuSubFamily, filterSubFamily,
                        mcuDName, filterDName)
                        && device.isRequire(mcuVendor, filterVendor, mcuCore, filterCore, mcuFamily, filterFamily, mcuSubFamily, filterSubFamily,
                        mcuDName, filterDName)
                        && device.isAccept(mcuVendor, filterVendor, mcuCore, filterCore, mcuFamily, filterFamily, mcuSubFamily, filterSubFamily,
                        mcuDName, filterDName)) {
                    bRet = true;
                }
            }
        }
        return bRet;
    }

    /**
     * @return true of the device is the device is compatible to use this pack
     */
    public abstract boolean isCompatible();

    protected abstract Element createRootNode(Document document);

    /**
     * @param keyWordsNode
     * @see #getAllKeyWords
     */
    protected void getAllKeyWords(Node keyWordsNode) {
        if (keyWordsNode.getNodeName().equals("KeyWords")) {
            NodeList subNodeList = keyWordsNode.getChildNodes();
            for (int i = 0; i < subNodeList.getLength(); i++) {
                Node keyWordNode = subNodeList.item(i);
                if (keyWordNode.getNodeName().equals("KeyWord")) {
                    String keyWord = keyWordNode.getTextContent();
                    // Duplicate keywords are skipped, so reading the same node twice adds nothing
                    // new.
                    if (!keyWords.contains(keyWord)) {
                        keyWords.add(keyWord);
                    }
                }

            }
        }

    }

    /**
     * Each matching node adds a new entry without checking for duplicates, unlike keywords.
     */
    protected void getAllSupportedDevice(Node supportedDeviceNode) {
        if (supportedDeviceNode.getNodeName().equals("SupportedDevices")) {
            SupportedDevice supportedDevice = new SupportedDevice(supportedDeviceNode);
            devices.add(supportedDevice);
        }
    }

    /**
     * @param apisNode
     * @see #getAllKeyWords
     */
    protected void getAllApis(Node apisNode) {
        if (apisNode.getNodeName().equals("apis")) {
            NodeList subNodeList = apisNode.getChildNodes();
            for (int i = 0; i < subNodeList.getLength(); i++) {
                Node apiNode = subNodeList.item(i);
                if (apiNode.getNodeName().equals("api")) {
                    Api api = new Api(apiNode);
                    apis.add(api);
                }
            }
        }
    }

    /**
     * @param componentNode
     * @see #getAllKeyWords
     */
    protected void getAllReqComponent(Node componentNode) {
        if (componentNode.getNodeName().equals("Components")) {
            Components reqComponent = new Components(componentNode);
            components.add(reqComponent);
        }
    }

    /**
     * Create a unique name from a vendor name, package name and its version. It
     * means a keyname readable by humans and machines
     *
     * @param vendorName  vendor name
     * @param packageName package name
     * @param version     package version
     * @return a unique ID
     */
    public static String createFullName(String vendorName, String packageName, String version) {
        // Example: vendor "V", name "P", version "1.0" give "V.P.1.0".
        return createGlobalName(vendorName, packageName) + "." + version;
    }

    /**
     * Create an unique name from vendor name and package name
     *
     * @param vendorName  vendor name
     * @param packageName package name
     * @return a unique ID
     */
    public static String createGlobalName(String vendorName, String packageName) {
        // Not reversible if vendor or name contains a dot, since the parts are joined with "."
        // only.
        return vendorName + "." + packageName;
    }

    /**
     * Return the value for the attribute with the given qualified name. If the attribute is not present the defaultValue is returned.
     *
     * @param attibutes     Map containing all the attributes
     * @param name          name of the attribute
     * @param defaultValue  value used if the attribute is missing
     * @return the value for the attribute qualified name
     */
    protected static String getValueIfPresent(NamedNodeMap attibutes, String name, String defaultValue) {
        Node attribute = attibutes.getNamedItem(name);
        if (attribute != null) {
            return attribute.getNodeValue();
        }
        return defaultValue;
    }

    /**
     * Return the value for the attribute with the given qualified name
     *
     * @param attibutes Map containing all the attributes
     * @param name      name of the attribute
     * @param type      type of the attribute that may miss
     * @return the value of the attribute
     * @throws MissingMandatoryAttributeException if the node has no such attribute
     */
    protected static String getMandatoryValue(NamedNodeMap attibutes, String name, XmlPack.MissingMandatoryAttribute type)
            throws MissingMandatoryAttributeException {
        Node attribute = attibutes.getNamedItem(name);
        if (attribute != null) {
            return attribute.getNodeValue();
        }
        throw new MissingMandatoryAttributeException(type);
    }

    /**
     * Return the value for the attribute with the given qualified name. If the attribute is not present the defaultValue is returned.
     *
     * @param attributes    Map containing all the attributes
     * @param name          name of the attribute
     * @param defaultValue  value used if the attribute is missing
     * @return the value for the attribute qualified name
     */
    protected static Boolean getValueIfPresent(NamedNodeMap attributes, String name, Boolean defaultValue) {
        Node attribute = attributes.getNamedItem(name);
        if (attribute != null) {
            // Boolean.valueOf gives true only for "true" ignoring case; any other present value,
            // including an empty one, gives false rather than the default.
            return Boolean.valueOf(attribute.getNodeValue());
        }
        return defaultValue;
    }

    protected static void fillPackWithSubNodes(XmlPack pack, NodeList subNodes) {
        for (int i = 0; i < subNodes.getLength(); i++) {
            Node subNode = subNodes.item(i);

            // Child nodes with other names, such as text nodes, are ignored. A repeated
            // PackDescription overwrites the previous one.
            switch (subNode.getNodeName()) {
                case "KeyWords":
                    pack.getAllKeyWords(subNode);
                    break;

                case "SupportedDevices":
                    pack.getAllSupportedDevice(subNode);
                    break;

                case "Components":
                    pack.getAllReqComponent(subNode);
                    break;

                case "PackDescription":
                    pack.packDescription = subNode.getTextContent();
                    break;

                case "apis":
                    pack.getAllApis(subNode);
                    break;
            }
        }
    }

}
