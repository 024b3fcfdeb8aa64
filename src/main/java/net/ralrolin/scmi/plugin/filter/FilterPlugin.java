/*
 * Registers FileFilterIterator with the extension registry and builds a standalone file filter for
 * a project. createFileFilter starts from the four prefixed global pattern keys. When sub-filters
 * are enabled and a project name is given, it replaces them with the patterns of the first
 * "project-filters" file whose "projects" list contains that name. Unlike the iterator, the filter
 * built here has no size limit and no robot-file handling.
 */
package net.ralrolin.scmi.plugin.filter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;
import java.util.regex.Pattern;

import net.ralrolin.scmi.IProjectConfiguration;
import net.ralrolin.scmi.IScmiExtensionRegistry;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.filesrequest.DefaultFileFilter;
import net.ralrolin.scmi.filesrequest.EnvironmentFileFilter;
import net.ralrolin.scmi.plugin.AbstractScmiPlugin;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class FilterPlugin extends AbstractScmiPlugin
{
  private static final Logger LOGGER = Logger.getLogger( FilterPlugin.class );
  public static String PROJECT_FILTERS = "project-filters";
  /**
   * Plugin id, also the prefix of its configuration keys
   */
  public static final String ID = "net.ralrolin.scmi.plugin.filter";

  protected void registerExtension( IScmiExtensionRegistry registry )
  {
    registry.registerFileIterator( FileFilterIterator.class );
  }

  /**
   * Creates a file filter dependent on the configuration and the project name
   */
  public DefaultFileFilter createFileFilter( IProjectConfiguration configuration, String projectName ) throws Exception
  {
    // Defaults of "" mean an unset key contributes no pattern.
    String excludeDirs = configuration.getProperty( "net.ralrolin.scmi.plugin.filter.dirs.exclude", "" );
    String includeDirs = configuration.getProperty( "net.ralrolin.scmi.plugin.filter.dirs.include", "" );
    String excludeFiles = configuration.getProperty( "net.ralrolin.scmi.plugin.filter.files.exclude", "" );
    String includeFiles = configuration.getProperty( "net.ralrolin.scmi.plugin.filter.files.include", "" );
    boolean isOpenSubfilter =  Boolean.parseBoolean(
        configuration.getProperty("net.ralrolin.scmi.plugin.filter.subfilters.enabled", "").trim());
    // Any value other than "true" (ignoring case) leaves the global patterns in effect.
    if (isOpenSubfilter)
    {
      URL url = getClass().getClassLoader().getResource(PROJECT_FILTERS);
      File projectFilters = null;
      if (url == null)
      {
        LOGGER.error("Not found the directory project-filters");
        throw new ScmiException(ErrorType.GENERAL_ERROR, "Not found the directory project-filters");
      }
      try
      {
        // Fails for a resource that is not a plain file URI, such as a directory inside a jar, and
        // is reported as a general error.
        projectFilters = new File(url.toURI());
      }
      catch (URISyntaxException | IllegalArgumentException e) {
        LOGGER.error("Something wrong while reading the directory of project_filters");
        throw new ScmiException(ErrorType.GENERAL_ERROR, "Something wrong while reading the directory of project_filters");
      }
      if (projectFilters.isDirectory())
      {
        File[] files = projectFilters.listFiles();
        for (int i = 0; i < files.length; i++)
        {
          String subFilterName = files[i].getName();
          // A blank project name can match no entry, so no sub-filter file is even loaded and the
          // global patterns are used.
          if (StringUtils.isNotBlank(projectName))
          {
            Properties properties = loadProperties(subFilterName); 
            boolean isExist =  checkProjectInSubfilter(properties, projectName);
            if (isExist)
            { 
              
              // All four patterns are replaced together; a key missing from the sub-filter becomes
              // "" instead of keeping its global value.
              excludeDirs = properties.getProperty(FilterKey.DIRS_EXCLUDE, "");
              includeDirs = properties.getProperty(FilterKey.DIRS_INCLUDE, "");
              excludeFiles = properties.getProperty(FilterKey.FILES_EXCLUDE, "");
              includeFiles = properties.getProperty(FilterKey.FILES_INCLUDE, "");
              break;
            }
          }
        } 
      }
    }
    return new EnvironmentFileFilter( excludeFiles, includeFiles, excludeDirs,
        includeDirs );
  }
  
  /**
   * Looks for the name under "project-filters" on the classpath first and, failing that, as a file
   * path relative to the working directory; if both are absent it throws FileNotFoundException,
   * which ends createFileFilter.
   */
  private Properties loadProperties(String proFileName) throws FileNotFoundException
  {
    Properties properties = new Properties();
    if (null != proFileName) 
    {
      InputStream inputStream = getClass().getClassLoader().getResourceAsStream(PROJECT_FILTERS + "/" + proFileName);
      // not on the classpath, fall back to a plain file path
      if (null == inputStream)
      {
        File proFile = new File(proFileName); 

        if (!proFile.exists()) throw new FileNotFoundException("File not found: " + proFileName);
        inputStream = new FileInputStream(proFile);
      }
        
      try
      {
         properties.load( inputStream );
      }  
       catch( IOException e )
       {
         // A read error is logged and the properties are returned as they stand.
         LOGGER.error( "Load properties file " + proFileName + " went wrong as", e );
       } 
       finally
       {
        ScmiUtil.safeClose( inputStream );
       }
    }
    return properties;
  }
  
  /**
   * Same matching as the iterator's version: comma-separated names with "%2C" in any case standing
   * for a literal comma, trimmed and compared exactly.
   */
  private boolean checkProjectInSubfilter(Properties properties, String projectName)
  {
    Pattern pattern = Pattern.compile("%2C", Pattern.CASE_INSENSITIVE); 
    boolean isExist = false;
    String projectNamesPro = properties.getProperty(FilterKey.PROJECTS);
    if (projectNamesPro == null)
    {
      return isExist;
    }
    String[] projectNames = projectNamesPro.split(",");
    for (String name : projectNames)
    {
      if (StringUtils.isNotBlank(name))
      {
        name = pattern.matcher(name).replaceAll(",");
        if (projectName.equals( name.trim()))
        {
          isExist=true;
          break;
        }
      }
    }
    return isExist;
  }
}
