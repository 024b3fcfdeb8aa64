/* Stands in for the host program's API (the host can't be had here): only what the filter plug-in calls. */
package net.ralrolin.scmi;

import java.util.NoSuchElementException;

import net.ralrolin.scmi.exception.ScmiException;

/**
 * Looks one element ahead through determineNext; null ends the iteration.
 */
public abstract class DisposableBufferedIterator<T> implements IDisposableIterator<T>
{
  private T next;
  private boolean buffered;

  protected abstract T determineNext() throws ScmiException;

  public boolean hasNext()
  {
    if( !buffered )
    {
      next = determineNext();
      buffered = true;
    }
    return next != null;
  }

  public T next()
  {
    if( !hasNext() ) throw new NoSuchElementException();
    buffered = false;
    return next;
  }
}
