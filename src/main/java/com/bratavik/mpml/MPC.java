package com.bratavik.mpml;

import com.bratavik.util.ConsoleApp;
import com.bratavik.util.ConsoleLogger;
import com.bratavik.util.FileUtil;
import com.bratavik.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Command-line entry that compiles either listed files or the entries of a project file.
 */
public class MPC extends ConsoleApp
{
  public static final String VERSION = "1.02";
  // Default level 2 (info)
  private Logger log = new ConsoleLogger(Logger.INFO);
  private Compiler compiler;

  public MPC(String[] args)
  {
    super(args);
    // Set logging level. Debug over verbose over quiet.
    if(hasOption("debug"))
      log.setLevel(Logger.DEBUG);
    else if(hasOption("verbose"))
      log.setLevel(Logger.VERBOSE);
    else if(hasOption("quiet"))
      log.setLevel(Logger.ERROR);
  }

  /**
   Initialize and Run the compiler
   */
  public void start()
  {
    try
    {
      // A single Compiler serves every project entry, so count and dependencies accumulate across
      // them.
      compiler = new Compiler(hasOption("rebuild"), log);

      long start = System.currentTimeMillis();

      // Get Project file if any
      String projectFile = getOption("project");

      if(projectFile != null)
      {
        compileProject(projectFile);
      }
      else
      {
        compileFiles(expandFilePatterns(getArguments()));
      }

      // Results length in seconds
      log.log("\nCompiled " + compiler.getCount() + " file(s)");
      // Rounded up: 1 ms reports 1 second.
      if(log.isInfoEnabled())
        log.info("Total time: " + (int) Math.ceil((System.currentTimeMillis() - start) / 1000.0) + " second(s)");
      // Dependencies are stored once, after every entry has run.
      compiler.storeDependsMap();
    }
    catch(ParserConfigurationException ex)
    {
      log.error(ex.getMessage());
      if(log.isDebugEnabled())
        ex.printStackTrace();
    }
  }


  /**
   Reads and processes a project file.
   @param projectFile Filename of project file
   */
  protected void compileProject(String projectFile)
  {
    if(log.isDebugEnabled())
      log.debug("Reading project file: " + projectFile);
    try
    {
      ProjectReader reader = new ProjectReader(projectFile, getOptions());
      List<String[]> argsList = reader.getArguments();
      for(String[] args : argsList)
      {
        if(log.isDebugEnabled())
          log.debug("Parsing project arguments: " + Compiler.array2String(args));
        // compileFiles reads getOptions(), so each entry compiles with the state this call leaves.
        parseArguments(args);
        compileFiles(expandFilePatterns(getArguments()));
      }
    }
    catch(Exception e)
    {
      log.error("ERROR: " + e.getMessage());
      if(log.isDebugEnabled())
        e.printStackTrace();
    }
  }


  /**
   Compiles a list of files, logging any compile error.
   @param files List of xml files
   */
  protected void compileFiles(List<File> files)
  {
    try
    {
      compiler.compile(files, getOptions());
    }
    catch(MpmlException e)
    {
      log.error(e.getMessage());
      if(log.isDebugEnabled())
        e.printStackTrace();
    }
  }


  /**
   Gets a list of files that match a list of file path options.
   Each path option could contain wildcards (*).
   @param filePatterns List of file path patterns
   @return list of files
   */
  protected List<File> expandFilePatterns(List<String> filePatterns)
  {
    ArrayList<File> xmlFiles = new ArrayList<File>();
    for(Iterator<String> it = filePatterns.iterator(); it.hasNext();)
    {
      String pattern = it.next();
      if(log.isDebugEnabled())
        log.debug("Matching files to: " + pattern);

      // Find all files that match this pattern
      File[] files = FileUtil.matchFilePattern(pattern);
      // A null match is logged and the other patterns still run; an empty array adds nothing.
      if(files != null)
      {
        for(int j = 0; j < files.length; j++)
        {
          if(log.isDebugEnabled())
            log.debug("Matched file: " + files[j]);

          // Add to our list of possible file to rebuild
          xmlFiles.add(files[j]);
        }
      }
      else
      {
        log.error("Path not found: " + pattern);
      }
    }
    return xmlFiles;
  }



  public static void main(String[] args)
  {
    MPC mpc = new MPC(args);
    // Version is printed and compiling still proceeds unless help was asked.
    if(mpc.hasOption("version"))
      showVersion();
    if(mpc.hasOption("?") || mpc.hasOption("help"))
      showUsage();
    else
      mpc.start();
  }


  protected static void showVersion()
  {
    System.out.println("MPML Compiler version " + VERSION + ". Copyright(C) 2005-2007, Bluefern Labs.");
  }

  protected static void showUsage()
  {
    showVersion();
    System.out.println("ModPro Compiler Usage");
    System.out.println("mpc [-out:name] [-xsl:names] [-verbose|-quiet] [-rebuild] [-pre] files");
    System.out.println("files    List of one or more xml files to compile. May include wildcards.");
    System.out.println("-out     Name of output file or pattern for output files (ex. *.html)");
    System.out.println("-xsl     Names of xsl files used to transform the xml, seperated by ;");
    System.out.println("-rebuild Rebuild all files");
    System.out.println("-pre     Preprocess only");
    System.out.println("-verbose Show more output");
    System.out.println("-quiet   Show no output except errors");
    System.out.println("-help    Print a synopsis of standard options");
    System.out.println("-version Version information");
    System.out.println();
  }

}
