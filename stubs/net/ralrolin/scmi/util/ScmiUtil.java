/* Stands in for the host program's API (the host can't be had here): only what the filter plug-in calls. */
package net.ralrolin.scmi.util;

import java.io.Closeable;
import java.io.IOException;

import net.ralrolin.scmi.IDisposableIterator;

public class ScmiUtil
{
  /** Null is ignored, and so is a failing close. */
  public static void safeClose( Closeable closeable )
  {
    try
    {
      if( closeable != null ) closeable.close();
    }
    catch( IOException e )
    {
      // nothing left to do with it
    }
  }

  public static void safeDispose( IDisposableIterator<?> iterator )
  {
    if( iterator != null ) iterator.dispose();
  }
}
