package com.lanronia.ant.component;

import java.io.File;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Finds the highest-versioned directory under eclipseHome/plugins whose name starts with the text
 * of directoryPattern before its first '*'. It stores that directory's name in a property,
 * "matched.dir" by default.
 */
public class GetPluginDirectory extends Task
{
   private static String DEFAULT_PROPERTY = "matched.dir";
   
   private String directoryPattern;
   
   private String propertyToSet;

   private String eclipseHome;
   
   public void execute() throws BuildException
   {
      checkProperties();
      matchDirectory();
   }
   
   public void setDirectoryPattern( String directoryPattern )
   {
      this.directoryPattern = directoryPattern;
   }
   
   public void setPropertyToSet( String propertyToSet )
   {
      this.propertyToSet = propertyToSet;
   }

   public void setEclipseHome( String eclipseHome )
   {
      this.eclipseHome = eclipseHome;
   }
   
   private void checkProperties()
   {
      if ( this.directoryPattern == null || this.eclipseHome == null  )
      { 
         throw new BuildException( "Must set the directoryPattern and eclipseHome properties" ); 
      }
      
      if ( propertyToSet == null )
      { propertyToSet = DEFAULT_PROPERTY; }
   }
   
   private void matchDirectory()
   {
      File[] files = new File( eclipseHome, "plugins" ).listFiles();
      // If nothing beats "0.0.0", or there is no plugins directory, only the prefix is stored.
      String matchedVersion = "0.0.0";
      String matchedName = null;
      String prefix = getPrefix();
      int chop = prefix.length();

      for ( int i = 0; files != null && i < files.length; i++ )
      {
         if ( files[ i ] != null && files[ i ].getName().startsWith( prefix ) )
         {
            // For example, pattern "org.eclipse.swt_*" and directory "org.eclipse.swt_3.4.1" give
            // prefix "org.eclipse.swt_" and the remainder "3.4.1".
            String fileVersion = files[ i ].getName().substring( chop );
            
            // Leading non-digits are dropped, so "_3.4.1" is compared as "3.4.1".
            if ( compareVersionNumbers( stripLeading( fileVersion ), matchedVersion ) )
            {
               matchedVersion = stripLeading( fileVersion );
               matchedName = files[ i ].getName();
            }
         }
      }
            
      if ( !matchedVersion.equals( "0.0.0" ) )
      {
         // The directory's own name, so characters between the prefix and the version stay.
         getProject().setProperty( propertyToSet, matchedName );
      }
      else
      {
         getProject().setProperty( propertyToSet, prefix );
      }
   }
   
   /**
    * Returns the text before the first '*', or the whole pattern if it contains no '*'.
    */
   private String getPrefix()
   {
      StringBuffer prefix = new StringBuffer();
      for ( int i = 0; i < directoryPattern.length(); i++ )
      {
         if ( directoryPattern.charAt( i ) != '*' )
         { prefix.append( directoryPattern.charAt( i ) ); }
         else
         { return prefix.toString(); }
      }
      return prefix.toString();
   }
   
   private String stripLeading( String version )
   {
      int index = 0;
      while ( index < version.length() && !Character.isDigit( version.charAt( index ) ) )
      { index++; }
      
      return version.substring( index );
   }
   
   /**
    * True only when version is strictly higher, comparing dot-separated parts as integers. "3.10"
    * beats "3.9", and when the shared parts are equal the longer one wins, so "3.4.1" beats "3.4".
    * A part that is not an integer, such as the qualifier "v20080530", is compared as text.
    */
   private boolean compareVersionNumbers( String version, String matched )
   {
      StringTokenizer fileVersions = new StringTokenizer( version, "." );
      StringTokenizer matchedVersions = new StringTokenizer( matched, "." );
      
      while ( fileVersions.hasMoreTokens() && matchedVersions.hasMoreTokens() )
      {
         String fileVersion = fileVersions.nextToken();
         String matchedVersion = matchedVersions.nextToken();
         
         try
         {
            if ( Integer.parseInt( fileVersion ) > Integer.parseInt( matchedVersion ) )
            { return true; }
            else if ( Integer.parseInt( fileVersion ) < Integer.parseInt( matchedVersion ) )
            { return false; }
         }
         catch ( NumberFormatException e )
         {
            if ( fileVersion.compareTo( matchedVersion ) != 0 )
            { return fileVersion.compareTo( matchedVersion ) > 0; }
         }
      }
      
      if ( fileVersions.hasMoreTokens() )
      { return true; }
      else
      { return false; }
   }
}
