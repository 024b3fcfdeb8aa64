/*
 * Short property keys used in the files under "project-filters", read by the filter iterator, the
 * plugin and robot filtering.
 */
package net.ralrolin.scmi.plugin.filter;

public class FilterKey
{
  public static final String DIRS_INCLUDE = "dirs.include";
  public static final String DIRS_EXCLUDE = "dirs.exclude";
  public static final String FILES_INCLUDE = "files.include";
  public static final String FILES_EXCLUDE = "files.exclude";
  
  public static final String SUB_FILTER = "subfilters.enabled";
  public static final String PROJECTS = "projects";
}
