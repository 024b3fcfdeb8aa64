/* Stands in for the host program's API (the host can't be had here): only what the filter plug-in calls. */
package net.ralrolin.scmi;

public interface IConfiguration
{
  String getProperty( String key, String defaultValue );

  void setProperty( String key, String value );
}
