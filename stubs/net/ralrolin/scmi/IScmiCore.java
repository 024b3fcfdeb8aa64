/* Stands in for the host program's API (the host can't be had here): only what the filter plug-in calls. */
package net.ralrolin.scmi;

public interface IScmiCore
{
}
