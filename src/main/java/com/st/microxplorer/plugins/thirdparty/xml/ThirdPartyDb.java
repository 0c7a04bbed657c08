package com.st.microxplorer.plugins.thirdparty.xml;

import com.st.microxplorer.plugins.thirdparty.util.XmlFileManage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Keeps an in-memory list of software packs read from one XML file, plus pending additions and
 * removals that are only written to the document by saveDb.
 */
public class ThirdPartyDb {
	
    final private static Logger LOGGER = Logger.getLogger(ThirdPartyDb.class.getName());

	
	/**
	 * Packs as read from the file; removals take effect here at once, but additions do not appear
	 * until the file is read again.
	 */
	List<XmlPack> currentPacks = Collections.synchronizedList(new ArrayList<XmlPack>());
	
	/**
	 * Pending additions, appended to the document root by saveDb and then cleared.
	 */
	List<XmlPack> addedPacks = Collections.synchronizedList(new ArrayList<XmlPack>());

	/**
	 * Pending removals, deleted from the document by saveDb and then cleared; a non-forced close
	 * is refused while this or addedPacks holds entries.
	 */
	List<XmlPack> removedPacks = Collections.synchronizedList(new ArrayList<XmlPack>());
	
	/**
	 * Once set to a non-empty value, later calls to openDb keep this name and ignore their
	 * argument.
	 */
	String fileName = "";
	
	XmlFileManage clXmlFileManage;
	
	boolean open = false;

	/*************************************************************
	 *               public methods
	 ************************************************************/
	
	public List<XmlPack> getAllSoftwarePacks() {
		// Returns a copy, so callers may iterate it without holding the lock; an empty list comes
		// back while the Db is not open.
		List<XmlPack> swPackList = new ArrayList<XmlPack>();
		if (open) {
			// A synchronized list still needs an explicit lock for bulk copying, since addAll
			// iterates the source.
			synchronized (currentPacks) {
				swPackList.addAll(currentPacks);
			}
		} else {
	        LOGGER.info("ThirdPartyDb is not open");
		}

		return swPackList;
	}

	public List<XmlThirdPartyPack> getThirdPartySoftwarePacks() {
		List<XmlThirdPartyPack> swPackList = new ArrayList<XmlThirdPartyPack>();
		for (XmlPack pack: getAllSoftwarePacks()) {
			if (pack instanceof XmlThirdPartyPack) {
				swPackList.add((XmlThirdPartyPack) pack);
			}
		}
		return swPackList;
	}
	
	public List<XmlIntegratedPack> getIntegratedSoftwarePacks() {
		List<XmlIntegratedPack> swPackList = new ArrayList<XmlIntegratedPack>();
		for (XmlPack pack: getAllSoftwarePacks()) {
			if (pack instanceof XmlIntegratedPack) {
				swPackList.add((XmlIntegratedPack) pack);
			}
		}
		return swPackList;
	}

	public XmlThirdPartyPack getThirdPartySoftwarePack(String vendor, String name, String version) {
		XmlThirdPartyPack swPack = null;
		XmlPack pack = getSoftwarePack(vendor, name, version);
		if (pack instanceof XmlThirdPartyPack) {
			swPack = (XmlThirdPartyPack)pack;
		}
		return swPack;
	}

	/**
	 * Lookup ignores case in all three keys, so "Acme" and "ACME" name the same pack.
	 */
	public XmlPack getSoftwarePack(String vendor, String name, String version) {
		synchronized (currentPacks) {
			return getSoftwarePack(vendor, name, version, currentPacks);
		}		
	}
	
	public boolean addSoftwarePack(XmlPack pack) {
		boolean bRet = true;
		synchronized (currentPacks) {
			// A pack already read from the file is rewritten in place in the document; otherwise
			// it is queued and only appears in currentPacks after a later read.
			if (packIsInList(currentPacks, pack)) {
				updateSoftwarePack(pack);
			} else {
				// A pack queued again replaces its earlier entry.
				addedPacks.remove(getSoftwarePack(pack.getVendor(), pack.getName(), pack.getVersion(), addedPacks));
				addedPacks.add(pack);
			}
		}
		return bRet;
	}

	public boolean removeSwPackFromDb(String vendor, String name, String version) {
		boolean bRet = false;

		// Only third-party packs can be removed; an integrated pack with the same keys yields null
		// and false is returned.
		XmlThirdPartyPack localThirdPartySwPack = getThirdPartySoftwarePack(vendor, name, version);
		if (localThirdPartySwPack != null) {
			removedPacks.add(localThirdPartySwPack);
			synchronized (currentPacks) {
				/* Always True, do not need to update  bRet  after ! */
				currentPacks.remove(localThirdPartySwPack);
				bRet = true;
			}
		}

		return bRet;
	}

	/**
	 * open Db. 
	 * @param  sFilePathName : the full file path name. 
	 *         if overwirten by the current, if non empty.
	 * @return true if Db is read or created.
	 *         In case of de read has failed, a Db file is created !
	 */
	public boolean openDb(String sFilePathName) {
		boolean bRet = false;

		if (fileName.isEmpty()) {
			fileName = sFilePathName;
		}
		// fileName may be null if the first caller passed null; both null and empty skip opening
		// and return false.
		if ((fileName != null) && !fileName.isEmpty()) {
			clXmlFileManage = new XmlFileManage();
			bRet = clXmlFileManage.openXml(fileName);
			// A file that cannot be opened is recreated empty, so a failed read ends with an empty
			// Db rather than an error.
			if (!bRet) {
				/* Create a file with the correct name */
				bRet = createFile(fileName);
			}
			// The result of readDb is ignored; open depends only on the file being opened or
			// created.
			if (bRet) {
				/* Read file although if file has just been created */
				if (readDb()) {
				}
			}
		}
		if (bRet) {
			open = true;
		}
		return bRet;
	}

	/**
	 * save Db informations.
	 * open Db, should have been done before.
	 * @return true.
	 */
	public boolean saveDb() {
		// Always returns true; nothing is written to disk here, only the document is changed.
		boolean bRet = true;
	
		/* Remove what must be removed */
		removeThirdPartySwNodes();
		/* Add what must be added */
		addThirdPartySwPackNodes();
	
		return bRet;
	}

	public boolean updateSoftwarePack(XmlPack swPack) {
		boolean bRet = false;

		XmlPack pack = getSoftwarePack(swPack.getVendor(), swPack.getName(), swPack.getVersion());

		if (pack != null) {
			updateSoftwarePackNode(swPack);
			bRet = true;
		}
		return bRet;
	}

	/**
	 * close db. Close if forced or if saveDb was called before. 
	 * @return true if the Db file is closed.
	 */
	public boolean closeDb(boolean force) {
		boolean bRet = false;
		if (open) {
			if (force) {
		        LOGGER.info("Close Third Party DataBase File (" + fileName + ")");
				bRet = clXmlFileManage.closeXml();
			} else {
				/* Close only if saveDb has been done before */
				if (addedPacks.isEmpty() && removedPacks.isEmpty())
				{
			        LOGGER.info("Close Third Party DataBase File (" + fileName + ")");
					bRet = clXmlFileManage.closeXml();
				}
			}
		}
		// A non-forced close refused while changes are pending leaves the Db open.
		if (force || bRet) {
			open = false;
		}
		return bRet;
	}

	/*************************************************************
	 *               public methods. End
	 ************************************************************/
	/*************************************************************
	 *               package methods. start
	 ************************************************************/
	boolean readDb() {
		boolean bReturn = false;		
		if ((fileName != null) && !fileName.isEmpty()) {
			// Pending additions and removals are dropped, so any unsaved change is lost on a
			// reread.
			clearParameters();
			/* Open an existing File */
			long lDateStart = (new Date()).getTime();
			/* Read informations */
			int numberOfSwPack = readFileInformations(clXmlFileManage.getDocument());
			long lDateStop = (new Date()).getTime();
	        LOGGER.info("Open Third Party DataBase File (" + fileName + ") : " + (lDateStop - lDateStart) + " ms. number of Sw pack : " + numberOfSwPack);
	        bReturn = true;
		}
		return bReturn;
	}
	
	boolean createFile(String sFilePathName) {
		boolean bRet = false;
		if ((sFilePathName != null) && !sFilePathName.isEmpty()) {
			/* Create File */
			clXmlFileManage = new XmlFileManage();
			bRet = clXmlFileManage.createXml(sFilePathName, ThirdPartyDbXmlConstants.THIRD_PARTY_DB_SCHEMA_VERSION_CTE);
			if (bRet) {
				/* Create Root and Root attributes */
				clXmlFileManage.setRoot(ThirdPartyDbXmlConstants.ELEMENT_PACKAGE_ROOT_CTE, "");
				clXmlFileManage.setRootAttributes(ThirdPartyDbXmlConstants.THIRD_PARTY_DB_CTE, "", ThirdPartyDbXmlConstants.THIRD_PARTY_DB_SCHEMA_VERSION_CTE);
				clXmlFileManage.saveRoot();
			}
		}
		return bRet;
	}
	
	void addThirdPartySwPackNodes() {
		if (!addedPacks.isEmpty()) {
			// Get document and it's root Element
			Document document = clXmlFileManage.getDocument();
			Element root = clXmlFileManage.getRoot();
			// add Nodes
			synchronized (addedPacks) {
				for (XmlPack pack: addedPacks) {
					/* Return SwPackNode as an Element of the document */
					Node n = pack.addNode(document);
					/* Append SwPackNode */
					root.appendChild(n);		
				}
				addedPacks.clear();
			}
		}
	}

	void updateSoftwarePackNode(XmlPack swPack) {
		Document document = clXmlFileManage.getDocument();
		Element root = clXmlFileManage.getRoot();
		
		// Walks every element below the root, so a node is replaced wherever its name matches,
		// nested or not.
		DocumentTraversal traversal = (DocumentTraversal) document;
		NodeIterator iterator = traversal.createNodeIterator(
		    document.getDocumentElement(), NodeFilter.SHOW_ELEMENT, null, true);
		for (Node n = iterator.nextNode(); n != null; n = iterator.nextNode()) {
			final String nodeName = n.getNodeName();
			if (ThirdPartyDbXmlConstants.ELEMENT_THIRD_PARTY_SOFTWARE_PACK_CTE.equals(nodeName)) {
				updateThirdPartyPackNode(n, swPack, document, root);
			} else if (ThirdPartyDbXmlConstants.ELEMENT_INTEGRATED_SOFTWARE_PACK_CTE.equals(nodeName)) {
				updateIntegratedPackNode(n, swPack, document, root);				
			}
		}
	}
	
	/**
	 * Matches removedPacks against nodes by vendor, name and version ignoring case, then clears
	 * the list whether or not a node was found.
	 */
	void removeThirdPartySwNodes() {
		if (!removedPacks.isEmpty()) {
			// Get document and it's root Element
			Document document = clXmlFileManage.getDocument();
			Element root = document.getDocumentElement();
			
			DocumentTraversal traversal = (DocumentTraversal) document;
			NodeIterator iterator = traversal.createNodeIterator(
			    document.getDocumentElement(), NodeFilter.SHOW_ELEMENT, null, true);
			for (Node n = iterator.nextNode(); n != null; n = iterator.nextNode()) {
				try {
					XmlThirdPartyPack thirdPartySoftwarePack = XmlThirdPartyPack.create(n);
					synchronized (removedPacks) {
						if (packIsInList(removedPacks, thirdPartySoftwarePack)) {
							// Removing the whitespace text before the node keeps blank lines from
							// piling up in the saved file.
							Node prev = n.getPreviousSibling();
							if ((prev != null) && (prev.getNodeType() == Node.TEXT_NODE)
									&& prev.getNodeValue().trim().length() == 0) {
								// remove the preceding blank text node
								root.removeChild(prev);
							}
							// remove sw Node
							root.removeChild(n);
						}
					}
				}
				catch(XmlPack.MissingMandatoryAttributeException e) {
				    // Not a ThirdParty Package
			    }
				catch(XmlPack.WrongNodeNameException e) {
				    // Not a ThirdParty Package
			    }
			}
			removedPacks.clear();
		}
	}
	/*************************************************************
	 *               package methods. End
	 ************************************************************/
	/*************************************************************
	 *               private methods. start
	 ************************************************************/
	private void updateThirdPartyPackNode(Node n, XmlPack swPack, Document document, Element root) {
		try {
			XmlThirdPartyPack sw = XmlThirdPartyPack.create(n);
			if (sw.isSame(swPack)) {
				/* Return SwPack as an Element of the document */
				Node node = swPack.addNode(document);
				// replaceChild on root needs n to be a direct child of root; a nested match would
				// throw a DOM exception.
				root.replaceChild(node, n);
			}
		}
		catch(XmlPack.MissingMandatoryAttributeException e) {
		    // Not a ThirdParty Package
	    }
		catch(XmlPack.WrongNodeNameException e) {
		    // Not a ThirdParty Package
	    }
	}

	private void updateIntegratedPackNode(Node n, XmlPack swPack, Document document, Element root) {
		try {
			XmlIntegratedPack sw = XmlIntegratedPack.create(n);
			// Uses equals here while the third-party path uses isSame, so matching rules may
			// differ between pack kinds.
			if (sw.equals(swPack)) {
				/* Return SwPack as an Element of the document */
				Node node = swPack.addNode(document);
				root.replaceChild(node, n);
			}
		}
		catch(XmlPack.WrongNodeNameException e) {
			/* Silent Catch Exception */
			// Not SW pack Node
		}
		catch(XmlPack.MissingMandatoryAttributeException e) {
			/* Silent Catch Exception */
			// Not SW pack Node
		}
	}

	private int readFileInformations(Document clDocument) {
		NodeList rootNodeList = clDocument.getElementsByTagName(ThirdPartyDbXmlConstants.ELEMENT_PACKAGE_ROOT_CTE);
		// Only direct children of each root element are read; deeper pack elements are ignored.
		for (int index = 0; index < rootNodeList.getLength(); index++) {
			Node node = rootNodeList.item(index);
			NodeList nodeList = node.getChildNodes();
			for(int count = 0; count < nodeList.getLength(); count++) {
				Node subNode = nodeList.item(count);
				String sSubNodeName = subNode.getNodeName(); 
				if (ThirdPartyDbXmlConstants.ELEMENT_THIRD_PARTY_SOFTWARE_PACK_CTE.equals(sSubNodeName)) {
					addThirdPartySwPackFromNode(subNode);
				} else if (ThirdPartyDbXmlConstants.ELEMENT_INTEGRATED_SOFTWARE_PACK_CTE.equals(sSubNodeName)) {
					addIntegratedSwPackFromNode(subNode);
				}
			}
		}
		// Counts both pack kinds, including any already present if this was called without
		// clearing first.
		return currentPacks.size();
	}

	private void addThirdPartySwPackFromNode(Node node) {
		try {
			XmlThirdPartyPack pack = XmlThirdPartyPack.create(node);
			synchronized (currentPacks) {
				currentPacks.add(pack);
			}
		}
		catch(XmlPack.MissingMandatoryAttributeException e) {
		    // Not a ThirdParty Package
	    }
		catch(XmlPack.WrongNodeNameException e) {
		    // Not a ThirdParty Package
	    }
	}
	
	private void addIntegratedSwPackFromNode(Node node) {
		try {
			XmlIntegratedPack pack = XmlIntegratedPack.create(node);
			synchronized (currentPacks) {
				currentPacks.add(pack);
			}
		}
		catch(XmlPack.MissingMandatoryAttributeException e) {
			// Not an Integrated Package
	    }
		catch(XmlPack.WrongNodeNameException e) {
			// Not an Integrated Package
	    }
	}
	
	private void clearParameters() {
		currentPacks.clear();
		addedPacks.clear();
		removedPacks.clear();
	}
	
	/*************************************************************
	 *               private methods. End
	 ************************************************************/
	static XmlPack getSoftwarePack(String vendor, String name, String version, List<XmlPack> list) {
		for (XmlPack pack : list) {
			if (    pack.getVendor()   .equalsIgnoreCase(vendor) 
			     && pack.getName()     .equalsIgnoreCase(name)    
			     && pack.getVersion()  .equalsIgnoreCase(version)) {
				return pack;
			}
		}
		return null;
	}

	static boolean packIsInList(List<XmlPack> list, XmlPack swPack) {
		XmlPack pack = getSoftwarePack(
                swPack.getVendor(),
                swPack.getName(),
                swPack.getVersion(),
                list
                );
		return (pack != null);
	}
}
