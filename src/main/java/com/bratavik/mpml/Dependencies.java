package com.bratavik.mpml;

import com.bratavik.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 Maps each output file to the files it depends on and their modification times.
<p>If the ouput file to be written does not exist it is considered
dirty. If a file that it depends on, directly or through other
dependencies, has been modifed, then it too is dirty.
*/
public class Dependencies
{
  /** File to persist dependencies between compiles */
  private static final String DEPENDS_FILE = "_modpro/depends.dat";
  /**
   * Key is an output or input file. Value maps each file it depends on to that file's lastModified
   * at recording time. Stays null until first use unless rebuilding.
   */
  protected Map<File,Map<File,Long>> dependsMap;
  protected Compiler compiler;
  /** This classes' logger */
  protected Logger log;

  /**
   Creates a new Depends object.
   Stored dependencies are loaded when first needed, unless rebuilding.
   */
  public Dependencies(Compiler compiler, boolean rebuild)
  {
    this.compiler = compiler;
    this.log = compiler.getLog();
    // A rebuild starts empty, so the stored file is never read.
    if(rebuild)
      dependsMap = new HashMap<File,Map<File,Long>>();
  }

  /**
   Returns true if an output file does not exist, has no posted
   dependencies, or any of its posted dependencies can be found as modified.
   */
  public boolean isDirty(File f)
  {
    // A missing output is always dirty, whatever is recorded.
    boolean dirty = !f.exists();
    if(!dirty)
    {
      Map<File,Long> files = getDependencies(f);

      // No dependencies exist, so rebuild
      dirty = files == null || areDirty(files);
    }
    return dirty;
  }

  /**
   Checks if any of the given files were modified from their stored modifed times.
   @param files Map of files to check for modification
   */
  private boolean areDirty(Map<File,Long> files)
  {
    boolean dirty = false;
    if(files != null)
    {
      Iterator<File> i = files.keySet().iterator();
      // Stops at the first modified file. Each unchanged file's own entries (includes,
      // stylesheets) are checked recursively.
      while(i.hasNext() && !dirty)
      {
        File f = i.next();
        // Exact equality, so an older timestamp also counts as modified. A deleted file reports 0.
        dirty = f.lastModified() != files.get(f).longValue();

        if(dirty && log.isDebugEnabled())
          log.debug("Dependent file modified: " + f);

        // Recursively test child dependencies
        if(!dirty)
          dirty = areDirty(getDependencies(f));
      }
    }
    return dirty;
  }

  /**
   Adds an entire map of output-dependencies.
   */
  public void addDependency(File parent, Map<File,Long> deps)
  {
    // Replaces any map already held for parent.
    getDependsMap().put(parent, deps);
  }

  /**
   Adds a single dependency.
   */
  public void addDependency(File parent, File child)
  {
    // Look for existing deps for given parent
    Map<File,Long> dep = getDependencies(parent);
    if(dep == null)
    {
      // Create new deps for this parent file
      dep = new HashMap<File,Long>();
      addDependency(parent, dep);
    }
    // The time is taken now, so it reflects the file as compiled. Adding the same child again
    // overwrites it.
    dep.put(child, new Long(child.lastModified()));
  }

  /**
   Gets the set of posted dependencies for an output file.
   @return a map of dependencies or null if none exists for this output file
   */
  public Map<File,Long> getDependencies(File parent)
  {
    return getDependsMap().get(parent);
  }

  /**
   Writes the dependency map to a file.
   */
  public void store() throws IOException
  {
    // Create dependency file
    File f = new File(DEPENDS_FILE);
    if(log.isDebugEnabled())
      log.debug("Storing dependecy file: " + f.getCanonicalPath());
    // Path is relative to the working directory; mkdir creates only one level.
    f.getParentFile().mkdir();
    f.createNewFile();

    // Write (serialize) dependecy map to file
    ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(f));
    os.writeObject(dependsMap);
    os.close();
  }

  /**
   Reads the stored dependecies.
   */
  @SuppressWarnings(value={"unchecked"})
  private Map<File,Map<File,Long>> getDependsMap()
  {
    // Loaded once. A missing or unreadable file leaves an empty map, so every output looks dirty.
    if(dependsMap == null)
    {
      dependsMap = new HashMap<File,Map<File,Long>>();
      try
      {
        if(log.isDebugEnabled())
          log.debug("Loading dependencies: " + DEPENDS_FILE);

        FileInputStream in = new FileInputStream(DEPENDS_FILE);
        try
        {
          ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(in));
          dependsMap.putAll((HashMap<File,Map<File,Long>>) is.readObject());
        }
        finally
        {
          in.close();
        }
      }
      catch(FileNotFoundException e)
      {
        if(log.isInfoEnabled())
          log.info("No dependency info found, rebuilding all.");
        // No file, so start with empty map
      }
      catch(IOException e)
      {
        System.out.println("WARNING: Error reading dependency file: " + e.getMessage());
      }
      catch(ClassNotFoundException e)
      {
        System.out.println("WARNING: Error reading dependency file: " + e.getMessage());
      }
      if(log.isDebugEnabled())
        log.debug(toString());
    }
    return dependsMap;
  }

  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer("Dependecies{\n");
    for(File f : dependsMap.keySet())
      sb.append(f).append(" dependsOn ").append(dependsMap.get(f)).append("\n");
    sb.append("}");
    return sb.toString();
  }

}
