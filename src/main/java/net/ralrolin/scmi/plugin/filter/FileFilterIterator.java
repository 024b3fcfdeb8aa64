/*
 * Wraps a source iterator of ScmiFile entries and passes on only those the configured filters
 * accept. init picks one EnvironmentFileFilter: either from the first property file under the
 * classpath directory "project-filters" whose "projects" entry names the current project, or else
 * from the global prefixed configuration keys. If robot files are enabled, init also walks the
 * project state directory once and builds a RobotFilter per directory, stored in filterMap by path
 * relative to rootPath. determineNext then checks each candidate against the main filter and, when
 * one exists, the candidate's directory RobotFilter. setSourceIterator must be called before
 * iteration starts.
 */
package net.ralrolin.scmi.plugin.filter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Pattern;

import net.ralrolin.scmi.Configuration;
import net.ralrolin.scmi.DisposableBufferedIterator;
import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.filesrequest.EnvironmentFileFilter;
import net.ralrolin.scmi.filesrequest.IFileFilter;
import net.ralrolin.scmi.filesrequest.IFilesRequestHandler;
import net.ralrolin.scmi.plugin.IChainedIteratorHandler;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.EventType;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.log4j.Logger;

/**
 * The FileFilterIterator uses a file filter based on configuration properties
 * to exclude folders and files.
 */
public class FileFilterIterator extends DisposableBufferedIterator<ScmiFile> implements IChainedIteratorHandler<ScmiFile>
{
  private static final Logger         LOGGER            = Logger.getLogger( FileFilterIterator.class );

  private IFileFilter                 _fileFilter; 
  private IConfiguration              _configuration;
  private IScmiCore                   _core;

  private IDisposableIterator< ? extends ScmiFile > _source;
  private IProjectHandler             _projectHandler;
  private IFilesRequestHandler        _requestHandler;

  /**
   * Directory RobotFilters keyed by their path with the rootPath prefix removed, for example ""
   * for rootPath itself and File.separator + "src" for its "src" child; filled once by
   * createRobotFilter.
   */
  private HashMap<String, RobotFilter> filterMap = new HashMap<String, RobotFilter>();
  /**
   * Directory names skipped entirely while building robot filters, together with everything below
   * them.
   */
  private static String[] INVALID_DIR_NAME = {"revisions", ".svn"};
  /**
   * If the first subdirectory examined has one of these names, it is appended to rootPath, so map
   * keys become relative to that directory instead.
   */
  private String[] ENTRY_DIR = {"working-copy"};
  /**
   * Cleared after the first non-skipped subdirectory is seen, so the ENTRY_DIR check happens at
   * most once per walk.
   */
  private boolean firstTime = true;
  private String rootPath;
  private boolean robotFileEnabled;
  private String robotFileName;
  /**
   * When true, the robot files themselves are passed on as results; when false they are dropped.
   */
  private boolean robotFileCrawled;
  public static String PROJECT_FILTERS = "project-filters";


  public FileFilterIterator()
  {
    super();
  }

  public void init( IScmiCore core, IProjectHandler projectHandler,
      Object requestHandler, IConfiguration configuration )
  {
    _core = core;
    _projectHandler = projectHandler;
    _requestHandler = ( IFilesRequestHandler ) requestHandler;
    _configuration = configuration;

    // parseBoolean of an absent or empty value gives false, so sub-filters are off unless the key
    // is set to "true".
    boolean isOpenSubfilter = Boolean.parseBoolean(
        configuration.getProperty("net.ralrolin.scmi.plugin.filter.subfilters.enabled", "").trim());
    boolean isGlobal = true;
    if (isOpenSubfilter) {
      URL url = getClass().getClassLoader().getResource(PROJECT_FILTERS);
      File projectFilters = null;
      if (url == null)
      {
        LOGGER.error("Not found the directory project-filters");
        throw new ScmiException(ErrorType.GENERAL_ERROR, "Not found the directory project-filters");
      }
      try
      {
        // Building a File from a URL fails with IllegalArgumentException when the resource is not
        // a plain file URI, for example a directory inside a jar; both failures abort init.
        projectFilters = new File(url.toURI());
      }
      catch (URISyntaxException | IllegalArgumentException e) {
        LOGGER.error("Something wrong while reading the directory of project_filters");
        throw new ScmiException(ErrorType.GENERAL_ERROR, "Something wrong while reading the directory of project_filters");
      }
      
      if (projectFilters.isDirectory())
      {
        File[] files = projectFilters.listFiles();
        // The first file whose project list contains this project wins; any later matches are
        // ignored.
        for (int i = 0; i < files.length; i++)
        {
          String subFilterName = files[i].getName();
          Properties properties = createProperties(subFilterName);
          boolean isExist =  checkProjectInSubfilter(properties, _projectHandler.getProject().getProjectName());
          if (isExist)
          { 
            isGlobal = false;
            // The sub-filter uses short keys such as "files.exclude" rather than the prefixed
            // global ones, so they are copied into a fresh configuration that the filter reads
            // with the same short keys.
            IConfiguration subConfiguration = createConfiguration(properties);
            _fileFilter = new EnvironmentFileFilter( subConfiguration, 
                FilterKey.FILES_EXCLUDE, FilterKey.FILES_INCLUDE, 
                FilterKey.DIRS_EXCLUDE, FilterKey.DIRS_INCLUDE, "sizelimit");
            // Boolean.valueOf("") is false, so a sub-filter without "robot.file.enabled" turns
            // robot filtering off even if the global configuration enables it.
            robotFileEnabled = Boolean.valueOf(subConfiguration.getProperty("robot.file.enabled", "").trim());
            if (robotFileEnabled)
            {
              rootPath = _projectHandler.getProjectStateDirectory().getAbsolutePath();
              robotFileName = subConfiguration.getProperty("robot.file", "").trim();
              robotFileCrawled = Boolean.valueOf(subConfiguration.getProperty("robot.file.crawl", "").trim());
              createRobotFilter(_projectHandler.getProjectStateDirectory(), null);
            }
            break;
          }
        } 
      }
    }
      
    // Still true when sub-filters are disabled, the directory holds no matching file, or the
    // resource is not a directory.
    if (isGlobal)
    {
      // setup filter based on configuration
     
      _fileFilter = new EnvironmentFileFilter( configuration,
          "net.ralrolin.scmi.plugin.filter.files.exclude",
          "net.ralrolin.scmi.plugin.filter.files.include",
          "net.ralrolin.scmi.plugin.filter.dirs.exclude",
          "net.ralrolin.scmi.plugin.filter.dirs.include",
          "net.ralrolin.scmi.plugin.filter.sizelimit" );
      
      robotFileEnabled = Boolean.valueOf(configuration.getProperty("net.ralrolin.scmi.plugin.filter.robot.file.enabled", "").trim());
      if (robotFileEnabled)
      {
        rootPath = _projectHandler.getProjectStateDirectory().getAbsolutePath();
        robotFileName = configuration.getProperty("net.ralrolin.scmi.plugin.filter.robot.file", "").trim();
        robotFileCrawled = Boolean.valueOf(configuration.getProperty("net.ralrolin.scmi.plugin.filter.robot.file.crawl", "").trim());
        createRobotFilter(_projectHandler.getProjectStateDirectory(), null);
      }
    }
  }

  /**
   * Pulls from the source until a candidate is accepted and returns null once the source is
   * exhausted; rejected candidates are consumed and lost.
   */
  protected ScmiFile determineNext() throws ScmiException
  {
    while( _source.hasNext()) {
      ScmiFile candidate = _source.next();
      // Removals skip every filter so that deletions always reach the next stage.
      if( candidate.getAction() == EventType.REMOVED ) {
        return candidate;
      }
      if (robotFileEnabled) {
        // first,find robot file
        if(candidate.getName().equals(robotFileName)) {
          if (robotFileCrawled)
          {
            return candidate;
          }
          continue;
        }
        // other file,look others rule file
        if (_fileFilter.includeFile(candidate))
        {
          // get the path of the directory where file is located (c:/a/b/c.txt => c:/a/b )
          String fileName = candidate.getPath();
          // Example: path "src" + separator + "A.java" gives key "src"; a path with no separator
          // gives "", the key used for rootPath's own filter.
          int pos = fileName.lastIndexOf(File.separator);
          String keyName;
          if (pos < 0) {
            keyName = "";
          }
          else {
            keyName = fileName.substring(0, pos);
          }
          RobotFilter currentFilter = filterMap.get(keyName);
          if (currentFilter != null)
          {
            // A null result means this directory's filter chain rejected the file, so the loop
            // moves on to the next candidate.
            ScmiFile result = currentFilter.filtFile(candidate);
            if (result != null) return result;
          }
          // no robot filter for this directory, the configured filter already accepted the file
          else {
            return candidate;
          }
        }
      }else {
        // Without robot files only the main filter decides.
        if( _fileFilter.includeFile( candidate ) ) return candidate;
      }
    }
    return null;
  }
  
  public IConfiguration getConfiguration() {
    return _configuration;
  }

  public IScmiCore getCore() {
    return _core;
  }

  /**
   * Must be set before the first determineNext call, which reads _source without a null check.
   */
  public void setSourceIterator( IDisposableIterator< ? extends ScmiFile > iterator) {
    _source = iterator;
  }
  
  /**
   * Releases the source and drops the reference, so iteration cannot continue after disposal.
   */
  public void dispose() {
    ScmiUtil.safeDispose( _source );
    _source = null;
  }

  public void setFileFilter( IFileFilter fileFilter )
  {
    _fileFilter = fileFilter;
  }
  
  public IFileFilter getFileFilter()
  {
    return _fileFilter;
  }
  
  public IProjectHandler getProjectHandler() {
    return _projectHandler;
  }
  
  public final IFilesRequestHandler getRequestHandler() {
    return _requestHandler;
  }

  /**
   * Recursively builds one RobotFilter for sourceDir, linked to parent, and registers it in
   * filterMap; subdirectories are visited depth-first within the same loop that looks for the
   * robot file.
   */
  private void createRobotFilter(File sourceDir, RobotFilter parent)
  {
    File[] files = sourceDir.listFiles();
    // listFiles returns null for a non-directory or on an I/O error, in which case no filter is
    // registered for this path.
    if (files == null) return;
    
    String dirPath = sourceDir.getAbsolutePath();
    // Children receive this object as parent before its own robot file may be read later in the
    // loop; they keep a reference, so they still see the filter once assembleFilter sets it.
    RobotFilter currentFilter = new RobotFilter();
    currentFilter.setFilterName(dirPath);
    currentFilter.setParent(parent);
    for (File file : files)
    {
      if (file.isDirectory())
      {
        String dirName = file.getName();
        boolean invalid = false;
        for (String invalidName : INVALID_DIR_NAME)
        {
          if (dirName.equals(invalidName))
          {
            invalid = true;
            break;
          }
        }
        if (invalid) continue;
        if (firstTime) {
          for(String entryDirName : ENTRY_DIR)
          {
            if (dirName.equals(entryDirName))
            {
              rootPath = rootPath + File.separator + entryDirName;
              break;
            }
          }
          firstTime = false;
        }
        // The recursive call sees rootPath already extended if this directory triggered the
        // ENTRY_DIR rule.
        createRobotFilter(file, currentFilter);
      }else {
        String fileName = file.getName();
        if (fileName.equals(robotFileName)) {
          currentFilter.assembleFilter(file);
        }
      }
    }
    // Directories shorter than rootPath, such as the state directory itself after rootPath gained
    // "working-copy", get no map entry. Example: rootPath "/s/working-copy" and dirPath
    // "/s/working-copy/src" give key "/src".
    if (dirPath.length() >= rootPath.length()) {
      String keyPath = dirPath.substring(rootPath.length());
      filterMap.put(keyPath, currentFilter);
    }
  }


  /**
   * Loads the named file from the "project-filters" classpath directory. A read error is only
   * logged at debug level and yields an empty Properties, which then matches no project.
   */
  public Properties createProperties(String filterName)
  {
    Properties subFilterProperties = new Properties();
    InputStream inputStream = null;
    try
    {
      URL url = getClass().getClassLoader().getResource(PROJECT_FILTERS + "/" + filterName);
      inputStream = url.openStream();
      subFilterProperties.load(inputStream);
    }catch (IOException e)
    {
      LOGGER.debug("Get subfilter properties : " + filterName + " \ne");
    }finally
    {
      ScmiUtil.safeClose(inputStream);
    }
    return subFilterProperties;
  }
  
  /**
   * Splits "projects" on commas, turns each "%2C" (any case) back into a literal comma, trims, and
   * compares exactly. Example: "alpha, beta%2Cgamma" matches "alpha" and "beta,gamma" but not
   * "beta"; empty entries are skipped.
   */
  public boolean checkProjectInSubfilter(Properties properties, String projectName)
  {
    Pattern pattern = Pattern.compile("%2C", Pattern.CASE_INSENSITIVE); 
    boolean isExist = false;
    String projects = properties.getProperty(FilterKey.PROJECTS);
    if (projects == null)
    {
      return isExist;
    }
    String[] project = projects.split(",");
    for (int i=0; i < project.length; i++)
    {
      String tempProject = project[i];
      if (null == tempProject || 0 >= tempProject.length())
      {
        continue;
      }
      tempProject = pattern.matcher(tempProject).replaceAll(",");
      if (projectName.equals( tempProject.trim()))
      {
        isExist=true;
        break;
      }
    }
    return isExist;
  }
  
  /**
   * Copies the eight short keys into a new configuration, with absent keys becoming "", so no
   * global value leaks into a project's sub-filter.
   */
  public IConfiguration createConfiguration(Properties subFilterProperties)
  {
    IConfiguration configuration = new Configuration();
    configuration.setProperty( FilterKey.FILES_EXCLUDE, subFilterProperties.getProperty( FilterKey.FILES_EXCLUDE, "" ) );
    configuration.setProperty( FilterKey.FILES_INCLUDE, subFilterProperties.getProperty( FilterKey.FILES_INCLUDE, "" ) );
    configuration.setProperty( FilterKey.DIRS_EXCLUDE, subFilterProperties.getProperty( FilterKey.DIRS_EXCLUDE, "" ) );
    configuration.setProperty( FilterKey.DIRS_INCLUDE, subFilterProperties.getProperty( FilterKey.DIRS_INCLUDE, "" ) );
    configuration.setProperty( "sizelimit", subFilterProperties.getProperty( "sizelimit", "" ) );
    configuration.setProperty( "robot.file.enabled", subFilterProperties.getProperty( "robot.file.enabled", "" ) );
    configuration.setProperty( "robot.file", subFilterProperties.getProperty( "robot.file", "" ) );
    configuration.setProperty( "robot.file.crawl", subFilterProperties.getProperty( "robot.file.crawl", "" ) );
    return configuration;
  }
}
