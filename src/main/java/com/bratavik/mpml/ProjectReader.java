package com.bratavik.mpml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Turns each mpc element of a project file into one command-line argument array, with paths made
 * absolute against the project file's directory.
 */
public class ProjectReader
{
  private DocumentBuilder builder;
  private Document doc;
  private File projectFile;
  private Map<String, String> baseArgs;

  /**
   Opens the file and does a little DOM parsing.
   @param fileName MPC Project File
   @param baseArgs Options/arguments read from command line
   @throws SAXException on errors in file
   @throws IOException if the file cannot be read
   @throws ParserConfigurationException if no parser is available
   */
  public ProjectReader(String fileName, Map<String, String> baseArgs) throws ParserConfigurationException, SAXException, IOException
  {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Project files need no external entities or DTDs
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    dbf.setExpandEntityReferences(false);
    builder = dbf.newDocumentBuilder();
    this.projectFile = new File(fileName);
    this.baseArgs = baseArgs;
    // Parsed here so a malformed project file fails before anything compiles.
    doc = builder.parse(projectFile);
  }

  /**
   Gets a list of command line arguments for one or more compilation
   from a project file.
   @return List
   */
  public List<String[]> getArguments()
  {
    // Finds mpc elements at any depth, in document order.
    return readMpcElements(doc.getDocumentElement().getElementsByTagName("mpc"));
  }

  /**
   Reads a series of compiler input requests.
   @param mpcElements NodeList of <mpc/> elements
   @return List of one or more set of commandline args in String[] format
   */
  private List<String[]> readMpcElements(NodeList mpcElements)
  {
    List<String[]> argsList = new ArrayList<String[]>();
    for(int i = 0; i < mpcElements.getLength(); i++)
    {
      Element mpcElement = (Element) mpcElements.item(i);
      argsList.add(readMpcElement(mpcElement));
    }
    return argsList;
  }

  /**
   Gets individual files with their options.
   @param mpcElement A mpc element from the doc
   @return Array of arguments
   */
  private String[] readMpcElement(Element mpcElement)
  {
    List<String> args = new ArrayList<String>();

    // Add each option to the argument list
    NamedNodeMap attrs = mpcElement.getAttributes();
    for(int i = 0; i < attrs.getLength(); i++)
    {
      Node n = attrs.item(i);
      String name = n.getNodeName();
      // NamedNodeMap order need not match the attribute order in the file.
      String value = n.getNodeValue();

      // Tranlate a couple options from relative paths to absolute paths given project file path
      if(name.equals("out"))
      {
        value = new File(projectFile.getParentFile(), value).getAbsolutePath();
      }
      else if(name.equals("xsl"))
      {
        StringBuilder newValue = new StringBuilder();
        StringTokenizer st = new StringTokenizer(value,";");
        while(st.hasMoreTokens())
        {
          // Example: "a.xsl;b.xsl" gives the two absolute paths joined by ';'. Empty tokens are
          // dropped.
          if(newValue.length() > 0)
            newValue.append(";");
          newValue.append(new File(projectFile.getParentFile(), st.nextToken()).getAbsolutePath());
        }
        value = newValue.toString();
      }

      // Same "-name:value" form as the command line.
      args.add("-" + name + ":" + value);
    }
    addCommandLineArgs(args);
    // Add one or more files
    readFileElements(mpcElement.getElementsByTagName("file"), args);

    return args.toArray(new String[0]);
  }

  /**
   Convert a file name node into a file name.
   @param fileElements node list of <file/> elements
   @param args List to add all the file names into
   */
  private void readFileElements(NodeList fileElements, List<String> args)
  {
    for(int i = 0; i < fileElements.getLength(); i++)
    {
      args.add(readFileElement((Element) fileElements.item(i)));
    }
  }

  /**
   Builds a file path from the src project file.
   @param fileElement file pattern as given in the project file
   @return File pattern relative to project file
   */
  private String readFileElement(Element fileElement)
  {
    // A missing path attribute gives "", which resolves to the project directory.
    String path = fileElement.getAttribute("path");

    // Convert path to File obj.
    File f = new File(projectFile.getParentFile(), path);
    return f.getAbsolutePath();
  }

  /**
   Adds command line arguments to the given argument list.
   The -project argument is not added.
   @param argList Base core argument list from project file
   */
  private void addCommandLineArgs(List<String> argList)
  {
    for(String arg : baseArgs.keySet())
    {
      // -project is not passed to project file
      if(!arg.equals("project"))
        argList.add("-" + arg + ":" + baseArgs.get(arg));
    }
  }

}
