/* Stands in for the host program's API (the host can't be had here): only what the filter plug-in calls. */
package net.ralrolin.scmi;

import java.util.Properties;

public class Configuration implements IConfiguration
{
  private final Properties properties = new Properties();

  public String getProperty( String key, String defaultValue )
  {
    return properties.getProperty( key, defaultValue );
  }

  public void setProperty( String key, String value )
  {
    properties.setProperty( key, value );
  }
}
