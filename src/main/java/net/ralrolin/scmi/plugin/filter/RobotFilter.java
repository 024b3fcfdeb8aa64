/*
 * One node per directory of the project state tree, holding an optional filter read from that
 * directory's robot file and a link to the parent directory's node. filtFile works from the root
 * down: a file passes only if every ancestor that has a filter, and this node, include it. A node
 * without a robot file passes whatever its ancestors pass.
 */
package net.ralrolin.scmi.plugin.filter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.filesrequest.EnvironmentFileFilter;
import net.ralrolin.scmi.filesrequest.IFileFilter;
import net.ralrolin.scmi.util.ScmiUtil;

public class RobotFilter
{
  private String filterName;
  private IFileFilter filter;
  /**
   * Null for the top node of the walk.
   */
  private RobotFilter parent;

  private static final String DIRS_EXCLUDE = "dirs.exclude";
  private static final String DIRS_INCLUDE = "dirs.include";
  private static final String FILES_EXCLUDE = "files.exclude";
  private static final String FILES_INCLUDE = "files.include";


  public RobotFilter()
  {
    super();
  }

  public void setFilterName(String path)
  {
    this.filterName =path;
  }

  public void setParent(RobotFilter parent)
  {
    this.parent = parent;
  }

  /**
   * Reads the four short pattern keys, trimmed, with missing keys as "". If reading fails, filter
   * keeps its old value, null on first use, so the node accepts everything.
   */
  public void assembleFilter(File ruleSource)
  {
    Properties filterProperties = new Properties();
    InputStream is = null;
    try
    {
      is = new FileInputStream(ruleSource);
      filterProperties.load( is );
      String excludeDirsPattern = filterProperties.getProperty( DIRS_EXCLUDE, "" ).trim();
      String excludeFilesPattern = filterProperties.getProperty( FILES_EXCLUDE, "" ).trim();
      String includeDirsPattern = filterProperties.getProperty( DIRS_INCLUDE, "" ).trim();
      String includeFilesPattern = filterProperties.getProperty( FILES_INCLUDE, "" ).trim();
      filter = new EnvironmentFileFilter( excludeFilesPattern, includeFilesPattern, excludeDirsPattern, includeDirsPattern );
    }catch (IOException e)
    {
      e.printStackTrace();
      return;
    }finally
    {
      ScmiUtil.safeClose( is );
    }
  }

  /**
   * Returns candidate itself when accepted and null when rejected. Example: if the parent excludes
   * "*.log" and this node includes only "*.java", "a.log" fails at the parent and "b.txt" fails
   * here.
   */
  public ScmiFile filtFile(ScmiFile candidate)
  {
    ScmiFile result = candidate;
    if (parent != null) {
      result = parent.filtFile(candidate);
    }
    if (result == null) return null;
    // Tests candidate directly; result only signals whether an ancestor already rejected it.
    if (filter == null || filter.includeFile( candidate ))
    {
      System.out.println(candidate + " is filted by " + filterName);
      return candidate;
    }
    return null;
  }
}
