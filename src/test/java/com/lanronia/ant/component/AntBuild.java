/*
 * Builds an Ant project from a generated build.xml, runs its one target and returns the project so
 * tests can inspect its properties. fails runs a build and compares the BuildException text, and
 * message reads the expected text from the bundle the tasks use. The file helpers read and write
 * UTF-8 and wrap IOException in RuntimeException.
 */
package com.lanronia.ant.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Runs task elements as the one target of a build file in a folder, with the six tasks defined
 * by taskdef and ${d} set to that folder.
 */
public class AntBuild
{
   /**
    * Each name becomes an element name in lower case and a class name in this package as written,
    * so renaming a task class means changing it here too.
    */
   private static final String[] TASKS = { "UploadComponent", "ZipAndUploadComponent",
      "GetComponentVersion", "GetComponentWithDependenciesVersion", "GetPluginDirectory",
      "IPMatcher" };

   public static Project run( File dir, String body )
   {
      StringBuilder xml = new StringBuilder( "<project default='t'>" );
      for ( String task : TASKS )
      {
         xml.append( "<taskdef name='" + task.toLowerCase()
                     + "' classname='com.lanronia.ant.component." + task + "'/>" );
      }
      File buildFile = write( new File( dir, "build.xml" ), xml + "<target name='t'>" + body + "</target></project>" );
      Project project = new Project();
      // The user property is set before the file is parsed, so ${d} in attributes resolves to the
      // folder's absolute path.
      project.setUserProperty( "d", dir.getAbsolutePath() );
      project.init();
      ProjectHelper.configureProject( project, buildFile );
      project.executeTarget( "t" );
      return project;
   }

   public static void fails( File dir, String body, String message )
   {
      BuildException e = assertThrows( BuildException.class, () -> run( dir, body ) );
      assertEquals( message, e.getMessage() );
   }

   public static String message( String key )
   { return ComponentResourceBundle.getString( key ); }

   public static File write( File file, String text )
   {
      try
      {
         file.getParentFile().mkdirs();
         Files.write( file.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
         return file;
      }
      catch ( IOException e )
      { throw new RuntimeException( e ); }
   }

   public static String read( File file )
   {
      try
      { return new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 ); }
      catch ( IOException e )
      { throw new RuntimeException( e ); }
   }
}
