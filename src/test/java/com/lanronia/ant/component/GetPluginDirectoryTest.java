/*
 * Creates a fixed set of plugin folders under eclipse/plugins and runs getplugindirectory with a
 * name pattern, then checks which folder name it sets. The cases show that version parts after the
 * underscore compare as numbers and that a longer version beats its own prefix. They also show
 * that finding no match, or no plugins folder at all, yields the pattern text before the asterisk.
 */
package com.lanronia.ant.component;

import static com.lanronia.ant.component.AntBuild.fails;
import static com.lanronia.ant.component.AntBuild.run;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GetPluginDirectoryTest
{
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private Project find( String pattern, String attributes )
   {
      // 3.10.0 beats 3.9.0 only under numeric comparison, and the two org.q folders differ only in
      // a text qualifier.
      for ( String plugin : new String[] { "org.x.ui_3.9.0", "org.x.ui_3.10.0", "org.x.ui_3.2.5",
                                           "org.x.core_3.4", "org.x.core_3.4.1", "org.y_9.0",
                                           "org.q_1.0.0.v1", "org.q_1.0.0.v2" } )
      { new File( folder.getRoot(), "eclipse/plugins/" + plugin ).mkdirs(); }
      return run( folder.getRoot(), "<getplugindirectory directoryPattern='" + pattern
                                    + "' eclipseHome='${d}/eclipse' " + attributes + "/>" );
   }

   @Test
   public void setsTheHighestPluginFolder()
   { assertEquals( "org.x.ui_3.10.0", find( "org.x.ui_*", "" ).getProperty( "matched.dir" ) ); }

   @Test
   public void longerVersionsWinTiesAndNoMatchGivesThePrefix()
   {
      assertEquals( "org.x.core_3.4.1", find( "org.x.core_*", "propertyToSet='core'" ).getProperty( "core" ) );
      // org.z_ matches no folder, so the property gets the pattern without its trailing asterisk
      // instead of staying unset.
      assertEquals( "org.z_", find( "org.z_*", "" ).getProperty( "matched.dir" ) );
   }

   @Test
   public void qualifiersCompareAsTextAndAMissingPluginsFolderGivesThePrefix()
   {
      assertEquals( "org.q_1.0.0.v2", find( "org.q_*", "" ).getProperty( "matched.dir" ) );
      assertEquals( "org.q_", run( folder.getRoot(), "<getplugindirectory directoryPattern='org.q_*' "
                                                     + "eclipseHome='${d}/none'/>" ).getProperty( "matched.dir" ) );
   }

   @Test
   public void patternAndEclipseHomeAreRequired()
   {
      // Leaving out either attribute gives the same message.
      fails( folder.getRoot(), "<getplugindirectory eclipseHome='${d}'/>",
             "Must set the directoryPattern and eclipseHome properties" );
      fails( folder.getRoot(), "<getplugindirectory directoryPattern='a*'/>",
             "Must set the directoryPattern and eclipseHome properties" );
   }
}
