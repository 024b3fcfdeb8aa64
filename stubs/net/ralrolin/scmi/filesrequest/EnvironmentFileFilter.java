/* Stands in for the host program's API (the host can't be had here): only what the filter plug-in calls. */
package net.ralrolin.scmi.filesrequest;

import java.io.File;
import java.util.regex.Pattern;

import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.scmi.ScmiFile;

import org.apache.commons.lang.StringUtils;

/**
 * Each pattern is one regular expression matched against a whole name; a blank one sets no rule.
 * Excluded file names and files under an excluded directory name are rejected; an include pattern,
 * when set, lets through only the file names, or the files under a directory name, that match; a
 * file larger than the size limit in bytes is rejected.
 */
public class EnvironmentFileFilter extends DefaultFileFilter
{
  private final Pattern excludeFiles;
  private final Pattern includeFiles;
  private final Pattern excludeDirs;
  private final Pattern includeDirs;
  private final long sizeLimit;

  public EnvironmentFileFilter( String excludeFiles, String includeFiles, String excludeDirs, String includeDirs )
  {
    this( excludeFiles, includeFiles, excludeDirs, includeDirs, "" );
  }

  public EnvironmentFileFilter( IConfiguration configuration, String filesExcludeKey, String filesIncludeKey,
      String dirsExcludeKey, String dirsIncludeKey, String sizeLimitKey )
  {
    this( configuration.getProperty( filesExcludeKey, "" ), configuration.getProperty( filesIncludeKey, "" ),
        configuration.getProperty( dirsExcludeKey, "" ), configuration.getProperty( dirsIncludeKey, "" ),
        configuration.getProperty( sizeLimitKey, "" ) );
  }

  private EnvironmentFileFilter( String excludeFiles, String includeFiles, String excludeDirs, String includeDirs,
      String sizeLimit )
  {
    this.excludeFiles = compile( excludeFiles );
    this.includeFiles = compile( includeFiles );
    this.excludeDirs = compile( excludeDirs );
    this.includeDirs = compile( includeDirs );
    this.sizeLimit = StringUtils.isBlank( sizeLimit ) ? Long.MAX_VALUE : Long.parseLong( sizeLimit.trim() );
  }

  private static Pattern compile( String pattern )
  {
    return StringUtils.isBlank( pattern ) ? null : Pattern.compile( pattern.trim() );
  }

  public boolean includeFile( ScmiFile file )
  {
    if( file.getSize() > sizeLimit ) return false;
    String name = file.getName();
    if( excludeFiles != null && excludeFiles.matcher( name ).matches() ) return false;
    if( includeFiles != null && !includeFiles.matcher( name ).matches() ) return false;
    boolean dirIncluded = includeDirs == null;
    String[] parts = file.getPath().split( Pattern.quote( File.separator ) );
    // the last part is the file's own name, and a leading separator gives an empty first part
    for( int i = 0; i < parts.length - 1; i++ )
    {
      if( parts[i].isEmpty() ) continue;
      if( excludeDirs != null && excludeDirs.matcher( parts[i] ).matches() ) return false;
      dirIncluded |= includeDirs != null && includeDirs.matcher( parts[i] ).matches();
    }
    return dirIncluded;
  }
}
