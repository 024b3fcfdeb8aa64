/*
 * Tests the filter plug-in by running it through ScmiHost the way the host does: register it,
 * create the registered iterator, init it, give it a source, then read what it passes on. Projects
 * are built from key pairs that all get the plug-in's prefix. File events are wrapped so the test
 * can see whether the source was disposed. Class-path cases load the host and plug-in in an
 * isolated class loader and call them by reflection, so only the URLs given to that loader decide
 * whether a project-filters directory can be found.
 */
package net.ralrolin.scmi.plugin.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.IProjectConfiguration;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.ScmiHost;
import net.ralrolin.scmi.ScmiHost.ProjectConfiguration;
import net.ralrolin.scmi.filesrequest.DefaultFileFilter;
import net.ralrolin.scmi.protocol.EventType;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the plug-in as the host does: register, create the iterator, init, set its source, iterate.
 */
public class FilterPluginTest
{
  /**
   * Every property key the plug-in reads starts with this prefix, so project() adds it to each
   * bare key.
   */
  private static final String PREFIX = FilterPlugin.ID + ".";

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /**
   * Set only by the source wrapper in run(). JUnit makes a new test instance for each test, so it
   * starts false every time.
   */
  private boolean disposed;

  /**
   * Takes keys and values in turn, so an odd count throws ArrayIndexOutOfBoundsException when
   * reading keysAndValues[i + 1].
   */
  private static ProjectConfiguration project( String name, String... keysAndValues )
  {
    ProjectConfiguration project = new ProjectConfiguration( name );
    for( int i = 0; i < keysAndValues.length; i += 2 )
    {
      project.setProperty( PREFIX + keysAndValues[i], keysAndValues[i + 1] );
    }
    return project;
  }

  private static ScmiFile file( String path )
  {
    // Size 10 keeps the file under every size limit used here.
    return new ScmiFile( path, 10, EventType.ADDED );
  }

  /**
   * Takes the first class the plug-in registers and runs it through ScmiHost.run, which disposes
   * the iterator at the end. The plug-in must then dispose this source for disposed to become
   * true.
   */
  private List<String> run( ProjectConfiguration project, File state, ScmiFile... files ) throws Exception
  {
    final IDisposableIterator<ScmiFile> events = ScmiHost.source( Arrays.asList( files ) );
    IDisposableIterator<ScmiFile> source = new IDisposableIterator<ScmiFile>()
    {
      public boolean hasNext()
      {
        return events.hasNext();
      }

      public ScmiFile next()
      {
        return events.next();
      }

      public void dispose()
      {
        disposed = true;
      }
    };
    List<String> paths = new ArrayList<String>();
    for( ScmiFile passed : ScmiHost.run( ScmiHost.register( new FilterPlugin() ).get( 0 ), project, state, source ) )
    {
      paths.add( passed.getPath() );
    }
    return paths;
  }

  @Test
  public void registersTheFileFilterIterator()
  {
    assertEquals( Collections.singletonList( FileFilterIterator.class ), ScmiHost.register( new FilterPlugin() ) );
  }

  @Test
  public void globalKeysFilterEveryFileButRemovals() throws Exception
  {
    // Traced: A.java passes every rule; B.tmp matches the file exclude; C.txt misses the file
    // include; D.java is under the excluded build directory; E.java's lib directory misses the dir
    // include; F.java is 101 bytes, over the limit of 100. R.tmp matches the file exclude but is a
    // REMOVED event and still passes.
    ProjectConfiguration project = project( "p", "files.exclude", ".*\\.tmp", "files.include", ".*\\.(java|tmp)",
        "dirs.exclude", "build", "dirs.include", "src|build", "sizelimit", "100" );
    List<String> passed = run( project, null, file( "/src/A.java" ), file( "/src/B.tmp" ), file( "/src/C.txt" ),
        file( "/build/D.java" ), file( "/lib/E.java" ), new ScmiFile( "/src/F.java", 101, EventType.ADDED ),
        new ScmiFile( "/src/R.tmp", 10, EventType.REMOVED ) );
    assertEquals( Arrays.asList( "/src/A.java", "/src/R.tmp" ), passed );
    assertTrue( disposed );
  }

  @Test
  public void aListedProjectUsesItsSubFilter() throws Exception
  {
    // Both names are listed by the project-filters resources on the test class path. Their
    // sub-filter, not the global exclude, decides, and only /B.tmp passes.
    for( String listed : new String[] { "x,y", "demo" } )
    {
      ProjectConfiguration project = project( listed, "subfilters.enabled", "true", "files.exclude", ".*\\.tmp" );
      assertEquals( listed, Arrays.asList( "/B.tmp" ), run( project, null, file( "/A.java" ), file( "/B.tmp" ) ) );
    }
    // The name must match a listed name whole: "x" alone is not listed, so the global exclude of
    // .tmp files applies.
    ProjectConfiguration unlisted = project( "x", "subfilters.enabled", "true", "files.exclude", ".*\\.tmp" );
    assertEquals( Arrays.asList( "/A.java" ), run( unlisted, null, file( "/A.java" ), file( "/B.tmp" ) ) );
  }

  @Test
  public void withoutProjectFiltersOnTheClassPathTheHostStops() throws Exception
  {
    // With no URLs, the isolated class path holds no project-filters directory.
    assertEquals( "GENERAL_ERROR: Not found the directory project-filters", hostError() );
  }

  @Test
  public void projectFiltersInsideAnArchiveStopTheHostAndCreateFileFilter() throws Exception
  {
    File jar = temp.newFile( "filters.jar" );
    try( JarOutputStream out = new JarOutputStream( new FileOutputStream( jar ) ) )
    {
      // Gives the archive a project-filters directory with a file in it, so only the fact that it
      // is inside a jar differs from the class-path case.
      out.putNextEntry( new JarEntry( "project-filters/" ) );
      out.putNextEntry( new JarEntry( "project-filters/team.properties" ) );
      out.write( "projects=p".getBytes() );
    }
    String error = "GENERAL_ERROR: Something wrong while reading the directory of project_filters";
    assertEquals( error, hostError( jar.toURI().toURL() ) );
    // The plug-in classes must come from the isolated loader, so they are looked up by name. Types
    // from the test's own loader would be different classes there.
    try( URLClassLoader loader = isolated( jar.toURI().toURL() ) )
    {
      Class<?> configuration = loader.loadClass( ProjectConfiguration.class.getName() );
      Object project = configuration.getConstructor( String.class ).newInstance( "p" );
      configuration.getMethod( "setProperty", String.class, String.class ).invoke( project, PREFIX + "subfilters.enabled", "true" );
      Class<?> plugin = loader.loadClass( FilterPlugin.class.getName() );
      plugin.getMethod( "createFileFilter", loader.loadClass( IProjectConfiguration.class.getName() ), String.class )
          .invoke( plugin.newInstance(), project, "p" );
    }
    catch( InvocationTargetException e )
    {
      assertEquals( error, e.getCause().getMessage() );
      return;
    }
    // Reached only when createFileFilter returns without throwing.
    throw new AssertionError( "createFileFilter listed an archive" );
  }

  private String hostError( URL... filters ) throws Exception
  {
    File config = temp.newFile();
    Files.write( config.toPath(), ( PREFIX + "subfilters.enabled=true" ).getBytes() );
    // Makes state/working-copy, which is empty, and returns state. The host then finds no files,
    // so only the plug-in's setup can fail.
    File state = temp.newFolder( "state", "working-copy" ).getParentFile();
    try( URLClassLoader loader = isolated( filters ) )
    {
      // The cast to Object passes the array as main's single argument rather than spreading it as
      // varargs.
      loader.loadClass( ScmiHost.class.getName() ).getMethod( "main", String[].class )
          .invoke( null, (Object) new String[] { config.getPath(), "p", state.getPath() } );
    }
    catch( InvocationTargetException e )
    {
      return e.getCause().getMessage();
    }
    // main returned without throwing, so the test fails.
    throw new AssertionError( "the host ran" );
  }

  /**
   * The plug-in's own classes and libraries, without the test resources that hold project-filters/
   */
  private static URLClassLoader isolated( URL... filters )
  {
    // The filter URLs come first. The parent is the system loader's parent, so the application
    // class path, with its test resources, is not visible.
    List<URL> classPath = new ArrayList<URL>( Arrays.asList( filters ) );
    classPath.addAll( Arrays.asList( location( FilterPlugin.class ), location( Logger.class ), location( StringUtils.class ) ) );
    return new URLClassLoader( classPath.toArray( new URL[0] ), ClassLoader.getSystemClassLoader().getParent() );
  }

  private static URL location( Class<?> type )
  {
    return type.getProtectionDomain().getCodeSource().getLocation();
  }

  @Test
  public void robotFilesOfEveryLevelAboveAFileApply() throws Exception
  {
    // Robot files in working-copy and working-copy/src both apply to /src files, while only the
    // top one covers /D.tmp. The revisions rule excludes every name, yet A.java passes, so it is
    // not applied.
    File state = temp.getRoot();
    rules( temp.newFolder( "working-copy" ), "files.exclude=.*\\\\.log" );
    rules( temp.newFolder( "working-copy", "src" ), "files.exclude=.*\\\\.tmp" );
    rules( temp.newFolder( "revisions" ), "files.exclude=.*" );
    ScmiFile[] files = { file( "/src/A.java" ), file( "/src/B.log" ), file( "/src/C.tmp" ), file( "/D.tmp" ),
        file( "/src/robots.txt" ) };
    ProjectConfiguration project = project( "p", "robot.file.enabled", "true", "robot.file", "robots.txt" );
    assertEquals( Arrays.asList( "/src/A.java", "/D.tmp" ), run( project, state, files ) );
    // With crawl on, the robot file itself is passed on too.
    project.setProperty( PREFIX + "robot.file.crawl", "true" );
    assertEquals( Arrays.asList( "/src/A.java", "/D.tmp", "/src/robots.txt" ), run( project, state, files ) );
  }

  private static void rules( File dir, String rules ) throws IOException
  {
    Files.write( new File( dir, "robots.txt" ).toPath(), rules.getBytes() );
  }

  @Test
  public void createFileFilterTakesTheProjectsSubFilter() throws Exception
  {
    ProjectConfiguration global = project( "p", "files.exclude", ".*\\.tmp" );
    ProjectConfiguration subFiltered = project( "p", "subfilters.enabled", "true", "files.exclude", ".*\\.tmp" );
    FilterPlugin plugin = new FilterPlugin();
    // The first filter uses global keys because sub-filters are off, even though the name is
    // listed. The second has sub-filters on, but the blank name " " is not listed.
    for( DefaultFileFilter filter : new DefaultFileFilter[] { plugin.createFileFilter( global, "x,y" ),
        plugin.createFileFilter( subFiltered, " " ) } )
    {
      assertTrue( filter.includeFile( file( "/A.java" ) ) );
      assertFalse( filter.includeFile( file( "/B.tmp" ) ) );
    }
    // Sub-filters are on and the name is listed, so the result is the opposite of the global rule:
    // A.java is rejected and B.tmp passes.
    DefaultFileFilter listed = plugin.createFileFilter( subFiltered, "x,y" );
    assertFalse( listed.includeFile( file( "/A.java" ) ) );
    assertTrue( listed.includeFile( file( "/B.tmp" ) ) );
  }
}
