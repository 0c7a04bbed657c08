/*
 * Models a pack stored as an IntegratedSoftwarePack element, keeping only vendor, name and version
 * plus what fillPackWithSubNodes reads from child nodes. Its setters for status, deprecation,
 * replacement, compatibility and IP settings store nothing, and the matching getters return fixed
 * values. Reading goes through create, which checks the tag and mandatory attributes, while
 * createRootNode gives the tag for the element written back.
 */
package com.st.microxplorer.plugins.thirdparty.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlIntegratedPack extends XmlPack {
	public XmlIntegratedPack(String vendorName, String packName, String packVersion) {
		super(vendorName, packName, packVersion);
	}

	@Override
	public void setStatus(SoftwarePackStatus newStatus) {
		
	}

	/**
	 * Fixed value whatever was passed to setStatus, since that setter keeps nothing.
	 */
	@Override
	public SoftwarePackStatus getStatus() {
		return SoftwarePackStatus.DOWNLOADED_WITH_IPMODE_IPCONFIG;
	}

	@Override
	public void setDeprecationDate(String newContent) {
		
	}

	@Override
	public boolean isDeprecated() {
		return false;
	}

	@Override
	public void setReplacement(String newReplacement) {
		
	}

	@Override
	public boolean hasCompatibilityFile() {
		return false;
	}

	@Override
	public void setCompatibilityFile(boolean hasCompatibilityFile) {
		
	}

	@Override
	public void setIpMode(String ipModeFilePath) {
		
	}
	
	@Override
	public void setIpConfig(String ipConfigFilePath) {
		
	}
	
	@Override
	public String getIpMode() {
		return "";
	}
	
	@Override
	public String getIpConfig() {
		return "";
	}

	/**
	 * Always reports compatible, so this kind of pack never fails a compatibility check made
	 * through this method.
	 */
	@Override
	public boolean isCompatible() {
		return true;
	}

	@Override
	public String getDeprecationDate() {
		return "";
	}

	@Override
	public String getReplacement() {
		return "";
	}

	@Override
	public boolean hasReplacement() {
		return false;
	}

	/**
	 * Uses the same tag that create accepts.
	 */
	@Override
	protected Element createRootNode(Document document) {
		return document.createElement(ThirdPartyDbXmlConstants.ELEMENT_INTEGRATED_SOFTWARE_PACK_CTE);
	}
	
	/**
	 * Reads Vendor, Name and Version through getMandatoryValue, each tagged with the attribute it
	 * reports, before filling the pack from its children.
	 */
	static public XmlIntegratedPack create(Node node) throws WrongNodeNameException, MissingMandatoryAttributeException {
		if (node.getNodeName().equals(ThirdPartyDbXmlConstants.ELEMENT_INTEGRATED_SOFTWARE_PACK_CTE)) {
			NamedNodeMap nodeMap = node.getAttributes();
			String vendor  = getMandatoryValue(nodeMap, ThirdPartyDbXmlConstants.ATTRIBUTE_VENDOR_CTE, MissingMandatoryAttribute.VENDOR);
			String name    = getMandatoryValue(nodeMap, ThirdPartyDbXmlConstants.ATTRIBUTE_NAME_CTE, MissingMandatoryAttribute.NAME);
			String version = getMandatoryValue(nodeMap, ThirdPartyDbXmlConstants.ATTRIBUTE_VERSION_CTE,MissingMandatoryAttribute.VERSION);
			XmlIntegratedPack pack = new XmlIntegratedPack(vendor, name, version);
			fillPackWithSubNodes(pack, node.getChildNodes());
			return pack;
		}
		// Thrown for any other tag, such as a ThirdPartySoftwarePack element; ThirdPartyDb catches
		// this and skips that node.
		throw new WrongNodeNameException();				
	}
}
