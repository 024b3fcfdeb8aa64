/* Stands in for the host program's API (the host can't be had here): only what the filter plug-in calls. */
package net.ralrolin.scmi.filesrequest;

/**
 * The filter type that the host's callers are handed; EnvironmentFileFilter holds the rules.
 */
public abstract class DefaultFileFilter implements IFileFilter
{
}
