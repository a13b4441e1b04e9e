/*
 * Holds the two strings given to its constructor unchanged; there are no setters, and either
 * string may be null.
 */
package com.lanronia.ant.component;

/**
 * One dependency of depends.xml: a component id and the version pattern it is pinned to.
 */
public class DependencyIdVersionPair
{
   private String id;
   private String version;

   public DependencyIdVersionPair( String id, String version )
   {
      this.id = id;
      this.version = version;
   }

   public String getId()
   { return id; }

   public String getVersion()
   { return version; }
}
