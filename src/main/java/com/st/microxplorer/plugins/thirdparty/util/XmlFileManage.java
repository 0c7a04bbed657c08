package com.st.microxplorer.plugins.thirdparty.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlFileManage {
  
  private final static Logger LOGGER = LogManager.getLogger(XmlFileManage.class);
  /*Prefix for file Name, used for XML parsing */
  private static final String FILE_PROTOCOL = "file:";

  /**Document used for XML parsing. */
  private Document document = null;
  /** Root element.*/
  private Element rootElement = null;
  /** Full path of XML file.*/
  private String xmlFileName;
  /* write file when true */
  private boolean writeFile = false;
  
  /**
   * Create a new empty xml document to be saved as fileName.
   *
   * @param fileName : file to create
   * @return false on error
   */
  public boolean createXml(final String fileName, final String xmlVersion) {
    boolean bRet = false;
    
    LOGGER.debug("Creating xml file : " + fileName);
    
    if (fileName != null) {
      // The URL form is stored for both parsing and saving, while the raw path is kept only for
      // logging.
      xmlFileName = changeToUrl(fileName);
      LOGGER.trace("Creating xml fileToUrl : " + xmlFileName);
      
      try {
        
        // Create document builder factory instance
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setIgnoringComments(false);
        factory.setIgnoringElementContentWhitespace(false);
        
        // Use DocumentBuilder to create an empty Document
        final DocumentBuilder builder = factory.newDocumentBuilder();
        // The new document has no root yet; call setRoot, then saveRoot, before closeXml, or an
        // empty document is written.
        document = builder.newDocument();
        // Marks the document as writable; the setters and closeXml do nothing while this is false.
        writeFile = true;
        bRet = true;
      } catch (Exception exception) {
        LOGGER.error("Cannot create XML file " + fileName + ": " + exception.getMessage());
        LOGGER.trace(exception.getClass().getSimpleName());
        if (LOGGER.isTraceEnabled()) {
          exception.printStackTrace();
        }
      }
    }
    return bRet;
  }


  /**
   * Opens XML file :
   * - Create document factory.
   * - Create document builder.
   * - Enable writing in file.
   * 
   * @param fileName String path to file to open
   * @return boolean True for success, false in case of error.
   */
  public boolean openXml(final String fileName) {
    boolean bRet = false;
    
    LOGGER.debug("Openxml file : " + fileName);
    if (fileName != null) {
      xmlFileName = changeToUrl(fileName);
      LOGGER.trace("Openxml fileToUrl : " + xmlFileName);
      // The existence check uses the raw path, but parsing uses the URL built by changeToUrl.
      File xmlFile = new File(fileName);
      if (xmlFile.exists()) {
        try {
          // Create document builder factory instance
          final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
          factory.setIgnoringComments(false);
          factory.setIgnoringElementContentWhitespace(false);
          // Do not resolve external entities
          factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
          factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          factory.setExpandEntityReferences(false);

          // Use DocumentBuilder to parse XML document and return Document
          final DocumentBuilder builder = factory.newDocumentBuilder();
          
          document = builder.parse(xmlFileName);
          // An opened file already has its root, so setRoot here would replace that reference
          // without attaching the new element.
          rootElement = document.getDocumentElement();
          writeFile = true;
          bRet = true;
        } catch (Exception clExcept) {
          LOGGER.error("Cannot load XML file " + fileName + ": " + clExcept.getMessage());
          LOGGER.trace(clExcept.getClass().getSimpleName());
          if (LOGGER.isTraceEnabled()) {
            clExcept.printStackTrace();
          }
        }
      } // end of if (xmlFile.exists())
    }
    return bRet;
  }
  
  
  /**
   * Set xml Root node and its comment, the root will be add when saving the root.
   *
   * @param tagName - root node name
   * @param comment - root node comment
   */
  public void setRoot(final String tagName, final String comment) {
    if ((document != null) && (writeFile == true)) {
      rootElement = document.createElement(tagName);
      // A null comment throws NullPointerException here; pass an empty string to omit the comment.
      if (!comment.isEmpty()) {
        Comment elmtComment = document.createComment(comment);
        rootElement.appendChild(elmtComment);
      }
    }
  }
  
  /**
   * Set xml Root node specific attributes.
   *
   * @param includeFile - attribute IncludeFile value
   * @param codeTemplate - attribute CodeTemplate value
   * @param rootFolder - attribute RootFolder value
   */
  public void setRootAttributesExt(final String includeFile, final String codeTemplate,
                                   final String rootFolder) {
    if ((document != null) && (writeFile == true) && (rootElement != null)) {
      // Empty values leave an attribute out rather than writing it empty; null values throw.
      if (!includeFile.isEmpty()) {
        rootElement.setAttribute("IncludeFile", includeFile);
      }
      if (!codeTemplate.isEmpty()) {
        rootElement.setAttribute("CodeTemplate", codeTemplate);
      }
      if (!rootFolder.isEmpty()) {
        rootElement.setAttribute("RootFolder", rootFolder);
      }
    }
  }

  /**
   * Set xml Root node name, version and schema attributes.
   *
   * @param name - attribute Name value
   * @param version - attribute Version value
   * @param dBversion - attribute DBVersion value
   */
  public void setRootAttributes(final String name, final String version, final String dBversion) {
    if ((document != null) && (writeFile == true) && (rootElement != null)) {
      if (!name.isEmpty()) {
        rootElement.setAttribute("Name", name);
      }
      if (!version.isEmpty()) {
        rootElement.setAttribute("Version", version);
      }
      if (!dBversion.isEmpty()) {
        rootElement.setAttribute("DBVersion", dBversion);
      }

      // The schema location and default namespace are written only when a name is given;
      // "thirdPartyDb" selects its own schema and every other name selects the IP configuration
      // schema.
      if (!name.isEmpty()) {
        if (name.contentEquals("thirdPartyDb")) {
          rootElement.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance",
                                     "ns0:schemaLocation",
                                     "http://mcd.rou.st.com/modules.php?name=mcu "
                                     + "../../../../../../../doc/V4/Development/Specifications/db/thirdPartyDb.xsd");
        } else {
          rootElement.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance",
                                     "ns0:schemaLocation",
                                     "http://mcd.rou.st.com/modules.php?name=mcu "
                                     + "../../../../../../../doc/V4/Development/Specifications/db/IP_Config.xsd");
        }
        rootElement.setAttribute("xmlns", "http://mcd.rou.st.com/modules.php?name=mcu");
      }
    }
  }
  
  /**
   *  Record the root node in the document.
   */
  public void saveRoot() {
    if ((document != null) && (writeFile == true) && (rootElement != null)) {
      // Appending a second root to a document that already has one makes the DOM throw, so call
      // this once per created document.
      document.appendChild(rootElement);
    }
  }
  
  /**
   * Get the Document attribute.
   * @return a Document
   */
  public Document getDocument() {
    return document;
  }

  /**
   * Get the Element attribute.
   * @return an Element
   */
  public Element getRoot() {
    return rootElement;
  }

  /**
   * Save the Document into a file.
   * Close the xml and the output
   */
  public boolean closeXml() {
    boolean bRet = true;
    
    LOGGER.debug("Closing xml fileToUrl : " + xmlFileName);
    // With no document loaded or created, nothing is written and false is returned.
    if (document == null) {
      bRet = false;
    } else {
      // A document exists only after a successful create or open, and both set writeFile, so in
      // practice a document is always written here.
      if (writeFile) {
        //create output source
        final Source source = new DOMSource(document);
        final Result result = new StreamResult(xmlFileName);
        
        try {
          //set output properties
          final TransformerFactory factory = TransformerFactory.newInstance();
          // Some TransformerFactory implementations reject "indent-number" with
          // IllegalArgumentException; that case reaches the catch and the file is not saved.
          factory.setAttribute("indent-number", Integer.valueOf(2));
          final Transformer transformer = factory.newTransformer();
          transformer.setOutputProperty(OutputKeys.METHOD, "xml");
          // Output is always ISO-8859-1, whatever encoding the source file used.
          transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
          transformer.setOutputProperty(OutputKeys.INDENT, "yes");
          transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "yes");
          transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
          
          //save the Document into a file.
          transformer.transform(source, result);
        } catch (Exception clExcept) {
          bRet = false;
          LOGGER.error("Cannot close XML file " + xmlFileName + ": " + clExcept.getMessage());
          LOGGER.trace(clExcept.getClass().getSimpleName());
          if (LOGGER.isTraceEnabled()) {
            clExcept.printStackTrace();
          }
        }
      } // end of if (writefile == true)
    }
    return bRet;
  }


  /**
   * Change file path in a valid Url.
   *
   * @param xmlName - filename
   * @return String - Url file name
   */
  private String changeToUrl(final String xmlName) {
    String xmlUrlName = "";
    
    // A relative path is taken from the working folder.
    xmlUrlName = xmlName.startsWith(FILE_PROTOCOL) ? xmlName : new File(xmlName).getAbsolutePath();
    xmlUrlName = xmlUrlName.replace("\\", "/");
    // Only backslashes and spaces are converted; other characters that are not valid in a URL pass
    // through unchanged.
    xmlUrlName = xmlUrlName.replace(" ", "%20");
    if (!xmlUrlName.startsWith(FILE_PROTOCOL)) {
      if (!xmlUrlName.startsWith("/")) {
        // A Windows path such as "C:\a b.xml" becomes "file:/C:/a%20b.xml", and "/tmp/x.xml"
        // becomes "file:/tmp/x.xml".
        xmlUrlName = FILE_PROTOCOL + "/" + xmlUrlName;
      } else {
        xmlUrlName = FILE_PROTOCOL + xmlUrlName;
      }
    }
    return xmlUrlName;
  }
  
}
