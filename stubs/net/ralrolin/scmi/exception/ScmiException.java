/* Stands in for the host program's API (the host can't be had here): only what the filter plug-in calls. */
package net.ralrolin.scmi.exception;

import net.ralrolin.scmi.protocol.ErrorType;

public class ScmiException extends RuntimeException
{
  public ScmiException( ErrorType errorType, String message )
  {
    super( errorType + ": " + message );
  }
}
