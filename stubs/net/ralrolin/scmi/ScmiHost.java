/* Stands in for the host program (it can't be had here): it loads the filter plug-in and runs it as the host does. */
package net.ralrolin.scmi;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import net.ralrolin.scmi.plugin.AbstractScmiPlugin;
import net.ralrolin.scmi.plugin.IChainedIteratorHandler;
import net.ralrolin.scmi.plugin.filter.FilterPlugin;
import net.ralrolin.scmi.protocol.EventType;

import org.apache.log4j.BasicConfigurator;

/**
 * Arguments: a host configuration .properties file, a project name, a project state directory.
 * Prints, one path a line, each file of the working copy that the registered iterators pass on.
 */
public class ScmiHost
{
  public static void main( String[] args ) throws Exception
  {
    BasicConfigurator.configure();
    ProjectConfiguration project = new ProjectConfiguration( args[1] );
    Properties properties = new Properties();
    try( InputStream in = new FileInputStream( args[0] ) )
    {
      properties.load( in );
    }
    for( String key : properties.stringPropertyNames() )
    {
      project.setProperty( key, properties.getProperty( key ) );
    }
    File state = new File( args[2] );
    Path workingCopy = new File( state, "working-copy" ).toPath();
    List<ScmiFile> files = new ArrayList<ScmiFile>();
    try( Stream<Path> paths = Files.walk( workingCopy ) )
    {
      paths.filter( Files::isRegularFile ).sorted().forEach( path -> files.add( new ScmiFile(
          File.separator + workingCopy.relativize( path ), path.toFile().length(), EventType.ADDED ) ) );
    }
    for( Class<? extends IChainedIteratorHandler<ScmiFile>> type : register( new FilterPlugin() ) )
    {
      for( ScmiFile file : run( type, project, state, source( files ) ) )
      {
        System.out.println( file );
      }
    }
  }

  /** Has the plug-in register, and returns the iterator classes that it registered. */
  public static List<Class<? extends IChainedIteratorHandler<ScmiFile>>> register( AbstractScmiPlugin plugin )
  {
    List<Class<? extends IChainedIteratorHandler<ScmiFile>>> types = new ArrayList<Class<? extends IChainedIteratorHandler<ScmiFile>>>();
    plugin.register( types::add );
    return types;
  }

  /** Creates the iterator, runs it over the source, disposes it and returns what it passed on. */
  public static List<ScmiFile> run( Class<? extends IChainedIteratorHandler<ScmiFile>> type,
      final IProjectConfiguration project, final File state, IDisposableIterator<ScmiFile> source ) throws Exception
  {
    IChainedIteratorHandler<ScmiFile> iterator = type.newInstance();
    iterator.init( null, new IProjectHandler()
    {
      public IProjectConfiguration getProject()
      {
        return project;
      }

      public File getProjectStateDirectory()
      {
        return state;
      }
    }, null, project );
    iterator.setSourceIterator( source );
    List<ScmiFile> passed = new ArrayList<ScmiFile>();
    while( iterator.hasNext() )
    {
      passed.add( iterator.next() );
    }
    iterator.dispose();
    return passed;
  }

  /** The host's stream of file events over a list. */
  public static IDisposableIterator<ScmiFile> source( final List<ScmiFile> files )
  {
    return new DisposableBufferedIterator<ScmiFile>()
    {
      private int index;

      protected ScmiFile determineNext()
      {
        return index < files.size() ? files.get( index++ ) : null;
      }

      public void dispose()
      {
      }
    };
  }

  public static class ProjectConfiguration extends Configuration implements IProjectConfiguration
  {
    private final String projectName;

    public ProjectConfiguration( String projectName )
    {
      this.projectName = projectName;
    }

    public String getProjectName()
    {
      return projectName;
    }
  }
}
