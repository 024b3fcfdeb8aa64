/* Stands in for the host program's API (the host can't be had here): only what the filter plug-in calls. */
package net.ralrolin.scmi;

import net.ralrolin.scmi.plugin.IChainedIteratorHandler;

public interface IScmiExtensionRegistry
{
  void registerFileIterator( Class<? extends IChainedIteratorHandler<ScmiFile>> iteratorClass );
}
