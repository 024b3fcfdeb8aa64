/* Stands in for the host program's API (the host can't be had here): only what the filter plug-in calls. */
package net.ralrolin.scmi;

import java.io.File;

import net.ralrolin.scmi.protocol.EventType;

/**
 * A file event; the path is relative to the working copy with a leading separator.
 */
public class ScmiFile
{
  private final String path;
  private final long size;
  private final EventType action;

  public ScmiFile( String path, long size, EventType action )
  {
    this.path = path;
    this.size = size;
    this.action = action;
  }

  public String getName()
  {
    return new File( path ).getName();
  }

  public String getPath()
  {
    return path;
  }

  public long getSize()
  {
    return size;
  }

  public EventType getAction()
  {
    return action;
  }

  public String toString()
  {
    return path;
  }
}
