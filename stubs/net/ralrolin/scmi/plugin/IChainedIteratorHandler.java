/* Stands in for the host program's API (the host can't be had here): only what the filter plug-in calls. */
package net.ralrolin.scmi.plugin;

import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.IScmiCore;

/**
 * An iterator that the host chains over the stream of another.
 */
public interface IChainedIteratorHandler<T> extends IDisposableIterator<T>
{
  void init( IScmiCore core, IProjectHandler projectHandler, Object requestHandler, IConfiguration configuration );

  void setSourceIterator( IDisposableIterator<? extends T> iterator );
}
