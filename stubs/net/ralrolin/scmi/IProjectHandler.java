/* Stands in for the host program's API (the host can't be had here): only what the filter plug-in calls. */
package net.ralrolin.scmi;

import java.io.File;

public interface IProjectHandler
{
  IProjectConfiguration getProject();

  /** Holds the checkout in working-copy/ and may hold revisions/. */
  File getProjectStateDirectory();
}
