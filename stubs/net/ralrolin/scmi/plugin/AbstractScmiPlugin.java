/* Stands in for the host program's API (the host can't be had here): only what the filter plug-in calls. */
package net.ralrolin.scmi.plugin;

import net.ralrolin.scmi.IScmiExtensionRegistry;

public abstract class AbstractScmiPlugin
{
  /** The host's call: the plug-in registers its extensions with the given registry. */
  public final void register( IScmiExtensionRegistry registry )
  {
    registerExtension( registry );
  }

  protected abstract void registerExtension( IScmiExtensionRegistry registry );
}
