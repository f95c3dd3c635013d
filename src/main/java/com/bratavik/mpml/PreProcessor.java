package com.bratavik.mpml;

import com.bratavik.util.ConsoleLogger;
import com.bratavik.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 Manages documents used by the compiler
 */
public class PreProcessor
{
  private static final String MPML_XMLNS = "http://www.worldtreesoftware.com/mpml";

  private Logger logger;
  private Dependencies depends;
  private DocumentBuilder builder;
  private boolean useCache = true;
  /**
   * Keyed by absolute path. Only documents loaded with cacheIt true are stored.
   */
  private HashMap<String, Document> docCache = new HashMap<String, Document>();

  public PreProcessor(Logger logger) throws ParserConfigurationException
  {
    this(logger, null);
  }

  public PreProcessor(Logger logger, Dependencies depends) throws ParserConfigurationException
  {
    this.logger = logger;
    this.depends = depends;
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Required for getElementsByTagNameNS to match MPML_XMLNS.
    dbf.setNamespaceAware(true);
    builder = dbf.newDocumentBuilder();
  }

  /**
   Loads a file into a document with nested includes if any..
   @param xmlFile File to load
   @throws IOException If error occurs parsing document
   @throws SAXException If parsing error
   @return Document including any nested includes, or null if it is not a valid mpml doc
   */
  public Document preProcess(File xmlFile) throws IOException, SAXException
  {
    return preProcess(xmlFile, false);
  }

  /**
   Loads a document and expands its includes.
   Documents are only checked for being valid mpml if they are not cached.
   <p/>
   @param cacheIt If true, cache the entire preprocessed document.
   @return Document including any nested includes or null if it is not cached and not a valid mpml doc
   */
  protected Document preProcess(File xmlFile, boolean cacheIt) throws IOException, SAXException
  {
    String key = xmlFile.getAbsolutePath();

    // Try to load preprodcessed doc from cache
    Document doc = useCache ? docCache.get(key) : null;

    if(null == doc)
    {
      if(logger.isDebugEnabled())
        logger.debug("Preprocessing file: " + xmlFile);

      doc = cacheDocument(xmlFile, key, cacheIt);
      // Only loads with cacheIt false are checked. With caching on, includes skip the check.
      if(!cacheIt && !isValidMPML(doc))
      {
        doc = null;
      }
      else
      {
        // Find and load includes
        NodeList includes = doc.getElementsByTagNameNS(MPML_XMLNS, "include");
        // The list is refetched after each removal and item(0) taken, so includes expand in
        // document order.
        while(includes.getLength() > 0)
        {
          // While we have includes, process them until none left

          Element include = (Element) includes.item(0);
          // Get file relative to the document including it
          File href = new File(xmlFile.getParentFile(), include.getAttribute("href"));
          if(depends != null)
            depends.addDependency(xmlFile, href);

          // The cached Document is the one expanded in place, so later cache hits return it
          // already expanded.
          Document includeDoc = preProcess(href, useCache);

          // Insert the included document's content before the include node; an include that
          // failed the mpml check is reported and left out.
          if(null == includeDoc)
            logger.error("File is not a valid mpml file: " + href);
          else
            importNodes(doc, includeDoc, include);

          // Remove the include node
          include.getParentNode().removeChild(include);

          // Rebuild list of includes from doc
          includes = doc.getElementsByTagNameNS(MPML_XMLNS, "include");
        }
      }
    }
    else if(logger.isDebugEnabled())
      logger.debug("Using cached document: " + key);
    return doc;
  }

  /**
   Document is only valid if its root element's tag name ends with "mpml".
   @param doc Document to test
   @return If this document is a valid mpml document
   */
  private boolean isValidMPML(Document doc)
  {
    // Tag name includes any prefix. Example: "x:mpml" passes, as does "xmpml".
    return doc.getDocumentElement().getTagName().endsWith("mpml");
  }

  /**
   Inserts an import of a document before a given node.
   @param toDoc
   @param fromDoc
   @param includeNode
   */
  protected void importNodes(Document toDoc, Document fromDoc, Element includeNode)
  {
    // Import each node one at a time and insert into the new doc
    NodeList nodes = fromDoc.getDocumentElement().getChildNodes();
    for(int i = 0; i < nodes.getLength(); i++)
    {
      Node node = nodes.item(i);
      // Only the root's children are copied in; the included root element is dropped.
      includeNode.getParentNode().insertBefore(toDoc.importNode(node, true), includeNode);
    }
  }

  /**
   Loads a full document and caches it for later.
   @param xmlFile Document name to load
   @param key Key to use if caching
   @param cacheIt If true, cache document
   @return Document
   */
  protected Document cacheDocument(File xmlFile, String key, boolean cacheIt) throws IOException, SAXException
  {
    // Parses every call; caching only stores the result.
    Document doc = builder.parse(xmlFile);
    if(cacheIt)
    {
      if(logger.isDebugEnabled())
        logger.debug("Caching preprocessed document: " + key);
      // Store the preprocessed doc in the cache for next time
      docCache.put(key, doc);
    }

    return doc;
  }

  public void enableCaching(boolean enable)
  {
    useCache = enable;
  }

  public static void main(String[] args) throws ParserConfigurationException, IOException, SAXException
  {
    PreProcessor pp = new PreProcessor(new ConsoleLogger());
    // With caching off, included files are also checked for an mpml root.
    pp.enableCaching(false);
    pp.preProcess(new File(args[0]));
  }


}
