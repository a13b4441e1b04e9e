/*
 * Joins its parts exactly as given, without checking or normalising the version text.
 */
package com.lanronia.ant.component;

import java.io.File;

public class ComponentUtils
{
   /**
    * The directory of one version of a component, a direct child of the repository, for example
    * "repo/core-1.2.0" for id "core" and version "1.2.0".
    */
   public static String getRepositoryDirectory( String repository, String id, String version )
   { return new File( repository, id + "-" + version ).getPath(); }
}
