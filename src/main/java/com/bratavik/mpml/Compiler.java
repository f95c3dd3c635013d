package com.bratavik.mpml;

import com.bratavik.util.DOMUtil;
import com.bratavik.util.Logger;
import com.bratavik.xslt.XslTransformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Compiles MPML xml files to output files by preprocessing each one and, unless only
 * preprocessing, transforming it with XSLT. Outputs whose recorded dependencies are unchanged are
 * skipped.
 */
public class Compiler
{
  private XslTransformer xslt;
  private int count;
  /**
   * Read-only here: consulted by isDirty to decide what to skip.
   */
  private Dependencies depends;
  /**
   * Collects the dependencies seen in this run and is the map that storeDependsMap writes. Unless
   * rebuilding, it also lazily loads the stored map, so entries for skipped files carry over.
   */
  private Dependencies newDepends;
  private Logger log;
  private PreProcessor preProc;
  private boolean rebuildAll;

  /**
   @param log Logging object
   */
  public Compiler(boolean rebuild, Logger log) throws ParserConfigurationException
  {
    setLog(log);
    this.rebuildAll = rebuild;
    xslt = new XslTransformer();
    depends = new Dependencies(this, rebuild);
    newDepends = new Dependencies(this, rebuild);
    // The preprocessor records each include it expands into newDepends.
    preProc = new PreProcessor(log, newDepends);
  }

  /**
   Sets the logger for this compiler.
   */
  public void setLog(Logger log)
  {
    this.log = log;
  }

  /**
   Gets the logger for this Compiler
   @return log
   */
  public Logger getLog()
  {
    return log;
  }

  public void compile(List<File> xmlFiles, Map<String, String> options) throws MpmlException
  {
    if(log.isDebugEnabled())
      log.debug("options:" + options);
    if(log.isDebugEnabled())
      log.debug("files:" + xmlFiles);

    // Rebuild can be forced for the whole run or for one call's options, such as a single project
    // entry.
    boolean rebuild = rebuildAll || options.containsKey("rebuild");
    boolean preprocessOnly = options.containsKey("pre");
    File xmlFile = null;
    try
    {
      for(int i = 0; i < xmlFiles.size(); i++)
      {
        long start = System.currentTimeMillis();
        xmlFile = xmlFiles.get(i);
        if(log.isDebugEnabled())
          log.debug("Input file: " + xmlFile);

        File outFile = getOutFile(xmlFile, options.get("out"));
        if(log.isDebugEnabled())
          log.debug("Output file: " + outFile);

        // Skipped files do not increase count.
        if(!rebuild && !depends.isDirty(outFile))
        {
          if(log.isVerboseEnabled())
            log.verbose("Skipping unchanged file: " + xmlFile);

          continue;
        }

        if(log.isDebugEnabled())
          log.debug("File: " + xmlFile);

        // Add a dependency for the xml file
        newDepends.addDependency(outFile, xmlFile);

        // Preprocess xml dom
        Document inputDoc = preProc.preProcess(xmlFile);
        // A root tag not ending in "mpml" only skips this file. The outFile to xmlFile dependency
        // is already recorded.
        if(null == inputDoc)
        {
          log.error("File is not a valid mpml file: " + xmlFile);
          continue;
        }

        if(log.isDebugEnabled())
          log.debug("Done preprocessing file: " + xmlFile);

        // Show input dom
        if(log.isDebugEnabled() && options.get("showdom") != null)
        {
          log.debug("\n[Start Input Document]");
          DOMUtil.printDOM(inputDoc);
          log.debug("\n[End Input Document]\n");
        }

        // Writes the expanded DOM instead of transforming. count is not increased, so a
        // preprocess-only run never stores dependencies.
        if(preprocessOnly)
        {
          // Output preprocessed xml file
          PrintStream ps = new PrintStream(new FileOutputStream(outFile));
          DOMUtil.printDOM(inputDoc,ps);
          ps.close();
          if(log.isVerboseEnabled())
            log.verbose("Preprocessed to: " + outFile);
        }
        else
        {
          // Prepare the XSL Source
          File[] xslFiles = getXslFiles(options.get("xsl"), xmlFile);
          if(log.isVerboseEnabled())
            log.verbose("XSL file: " + array2String(xslFiles));

          // Process XML file with the xslt
          if(log.isDebugEnabled())
            log.debug("Transforming...");
          FileOutputStream out = new FileOutputStream(outFile);
          try
          {
            xslt.transform(new DOMSource(inputDoc), new StreamResult(out), getXSLSource(xslFiles));
          }
          finally
          {
            out.close();
          }
          // count counts transformed files only; storeDependsMap relies on it.
          count++;
          if(log.isInfoEnabled())
            log.info(xmlFile + " compiled to " + outFile);
          if(log.isVerboseEnabled())
            log.verbose("Compile time: " + (System.currentTimeMillis() - start) + "ms");
        }
        if(log.isInfoEnabled())
          log.info("----------------------");
      }
    }
    catch(TransformerException e)
    {
      if(log.isDebugEnabled())
        e.printStackTrace();
      // Any of these exceptions stops the rest of the list; xmlFile names the file being
      // processed.
      throw new MpmlException("Error Compiling " + xmlFile + "\n" + e.getMessage(), e);
    }
    catch(ParserConfigurationException e)
    {
      if(log.isDebugEnabled())
        e.printStackTrace();
      throw new MpmlException("Error Compiling " + xmlFile + "\n" + e.getMessage(), e);
    }
    catch(SAXException e)
    {
      if(log.isDebugEnabled())
        e.printStackTrace();
      throw new MpmlException("Error Compiling " + xmlFile + "\n" + e.getMessage(), e);
    }
    catch(IOException e)
    {
      if(log.isDebugEnabled())
        e.printStackTrace();
      // toString adds the exception class name to the message.
      throw new MpmlException("Error Compiling " + xmlFile + "\n" + e.toString(), e);
    }
  }

  /**
   Computes the output file to write from the given input filename.
   @param xmlFile Input file
   @param outputPattern Output file pattern, if null, will be built from input filename
   @return Computed output filename
   @throws MpmlException if outputPattern==xmlFile
   */
  protected File getOutFile(File xmlFile, String outputPattern) throws MpmlException
  {
    File outFile = null;
    if(outputPattern == null)
    {
      // Output file is null, so build output file from input file
      String name = xmlFile.getName();
      int idx = name.lastIndexOf('.');
      // Example: "docs/report.xml" gives "docs/report.html", and "docs/README" "docs/README.html".
      if(idx < 0)
        idx = name.length();
      outFile = new File(xmlFile.getParent(), name.substring(0, idx) + ".html");
    }
    else
    {
      // Output file was specified, either a specific file name or just a wildcard pattern
      int idx = outputPattern.indexOf('*');
      if(idx >= 0)
      {
        // Its a pattern
        String name = xmlFile.getName();
        if(name.lastIndexOf('.') >= 0)
          name = name.substring(0, name.lastIndexOf('.'));
        outFile = new File(outputPattern.substring(0, idx) + name + outputPattern.substring(idx + 1));
      }
      else
      {
        // An explicit file name
        outFile = new File(outputPattern);
      }
    }

    // File.equals compares path strings, so two spellings of the same file are not caught.
    if(outFile.equals(xmlFile))
      throw new MpmlException("Output file the same as input file. " + outFile);

    // Still need to create parent dir? (It may have already been created when processing last file
    File parent = outFile.getParentFile();
    if(parent != null && !parent.exists())
    {
      // A failed mkdirs is only logged; opening the output file fails later.
      if(!parent.mkdirs())
        log.error("Couldn't create directory: " + outFile.getParentFile());
      else if(log.isInfoEnabled())
        log.info("Created directory: " + outFile.getParentFile());
    }
    return outFile;
  }



  /**
   Gets the files necessary to transform the given xml file with XSLT.
   @param xslFiles xsl files as specified by user, seperated by ';', or null
   @param xmlFile name of the xml file to transform
   @return xsl files, or the default xsl file if none were found
   @throws IOException if xml file invalid
   @throws SAXException If xml file invalid
   @throws ParserConfigurationException If xml file invalid
   */
  protected File[] getXslFiles(String xslFiles, File xmlFile) throws IOException, ParserConfigurationException, SAXException
  {
    // List to hold multiple xsl files
    ArrayList<File> files = new ArrayList<File>();

    // Order: user files first, then stylesheets named in the xml, and the default only when both
    // give none.
    if(xslFiles != null)
    {
      // Add any files specified by the user to the file list
      StringTokenizer st = new StringTokenizer(xslFiles, ";");
      while(st.hasMoreTokens())
      {
        File f = new File(st.nextToken());
        files.add(f);
        // XSL dependencies are keyed on the xml file, not the output; isDirty reaches them by
        // recursing from outFile through xmlFile.
        newDepends.addDependency(xmlFile, f);
      }
    }

    // Add any xsl files specified in the xml
    XMLStylesheetHandler handler = new XMLStylesheetHandler(xmlFile, log.isDebugEnabled());
    File[] prologFiles = handler.getFiles();
    for(File f : prologFiles)
    {
      files.add(f);
      newDepends.addDependency(xmlFile, f);
    }

    // If no files given, supply one default
    if(files.isEmpty())
    {
      // Resolved against the working directory.
      File f = new File("xsl/mpml.xsl");
      files.add(f);
      newDepends.addDependency(xmlFile, f);
    }

    return files.toArray(new File[0]);
  }


  /**
   Gets an xsl stream for processing a given xml file.
   If one file is given, it is used directly
   Otherwise a generated xsl file is used
   which contains includes for each file.
   @param files xsl files to use
   @return an xsl stream
   */
  protected Source getXSLSource(File[] files)
  {
    // getXslFiles always returns at least one file, so the generated branch always has two or more
    // includes.
    if(files.length == 1)
    {
      // Use the file directly
      return new StreamSource(files[0]);
    }
    else
    {
      // Generate xsl that includes all the files
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      PrintStream ps = new PrintStream(baos);

      ps.print("<?xml version=\"1.0\" ?>");
      ps.print("<xsl:stylesheet version=\"1.1\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">");

      // Includes for all files
      for(int i = 0; i < files.length; i++)
      {
        ps.print("<xsl:include href=\"");
        // Escape the path for use in an attribute value
        ps.print(files[i].toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"));
        ps.print("\"/>");
      }
      ps.print("</xsl:stylesheet>");
      ps.close();

      if(log.isDebugEnabled())
        log.debug("Generated stylesheet=" + new String(baos.toByteArray()));

      return new StreamSource(new ByteArrayInputStream(baos.toByteArray()));
    }
  }

  /**
   Writes computed dependencies to a file, if any files were compiled.
   */
  public void storeDependsMap()
  {
    // Runs with nothing compiled leave the stored dependency file as it was. A write failure is
    // only warned.
    if(count > 0)
    {
      try
      {
        newDepends.store();
        if(log.isDebugEnabled())
          log.debug(newDepends.toString());
      }
      catch(IOException e)
      {
        System.out.println("WARNING: Error creating dependency file: " + e.getMessage());
      }
    }
  }


  /**
   * Example: {"a", "b"} gives "{a, b}".
   */
  public static String array2String(Object[] array)
  {
    StringBuffer sb = new StringBuffer("{");
    for(int i = 0; i < array.length; i++)
    {
      if(i > 0)
        sb.append(", ");
      sb.append(array[i].toString());
    }
    return sb.append("}").toString();
  }


  /**
   Gets number of files processed by compiler
   @return number of compiled files
   */
  public int getCount()
  {
    return count;
  }
}
