/*
 * Publishes lib 1.0 and 1.1 with a zipanduploadcomponent build before every test, then runs
 * getcomponentversion or getcomponentwithdependenciesversion against that repository. The tests
 * check the properties that are set and the files that are unpacked. publish, fetch and fetchApp
 * each write and run a fresh build.xml, so the builds share only the files on disk. Tests that
 * need more components publish them first.
 */
package com.lanronia.ant.component;

import static com.lanronia.ant.component.AntBuild.fails;
import static com.lanronia.ant.component.AntBuild.message;
import static com.lanronia.ant.component.AntBuild.read;
import static com.lanronia.ant.component.AntBuild.run;
import static com.lanronia.ant.component.AntBuild.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GetComponentVersion and GetComponentWithDependenciesVersion on a repository that the upload
 * tasks wrote.
 */
public class GetComponentVersionTest
{
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private File dir;
   private File out;

   @Before
   public void setUp()
   {
      dir = folder.getRoot();
      out = new File( dir, "out" );
      // Both versions use the same file names, so only the contents, which are the version text,
      // tell which one was unpacked.
      publish( "lib", "1.0", "debug/d.dll", "release/r.dll", "src/lib.h", "src/lib.c" );
      publish( "lib", "1.1", "debug/d.dll", "release/r.dll", "src/lib.h", "src/lib.c" );
   }

   /**
    * Zips and uploads the given files, each holding the version, from in/<name>-<version>.
    */
   private void publish( String name, String version, String... files )
   {
      // File paths must begin with debug/, release/ or src/ to be picked up, because only those
      // three folders are passed to the task.
      String folder = "in/" + name + "-" + version;
      String in = "${d}/" + folder;
      for ( String file : files )
      { write( new File( dir, folder + "/" + file ), version ); }
      run( dir, "<zipanduploadcomponent name='" + name + "' repository='${d}/repo/" + name + "' version='"
                + version + "' debugDir='" + in + "/debug' releaseDir='" + in + "/release' sourceDir='"
                + in + "/src'/>" );
   }

   private Project fetch( String attributes )
   {
      return run( dir, "<getcomponentversion id='lib' repository='${d}/repo/lib' " + attributes + "/>" );
   }

   @Test
   public void fetchUnpacksTheLatestVersionAndSetsProperties()
   {
      Project project = fetch( "debugDir='${d}/out/debug' releaseDir='${d}/out/release' sourceDir='${d}/out/src'" );

      // The uploaded 1.1 is padded to 1.1.0, and a fetch without a pattern takes the latest
      // version.
      assertEquals( "1.1.0", project.getProperty( "lib.version" ) );
      assertEquals( new File( dir, "repo/lib/lib-1.1.0" ).getAbsolutePath(), project.getProperty( "lib.repository.dir" ) );
      assertEquals( "lib", project.getProperty( "lib.name" ) );
      assertEquals( "lib", project.getProperty( "lib.displayname" ) );
      assertEquals( "1.1", read( new File( out, "debug/d.dll" ) ) );
      assertEquals( "1.1", read( new File( out, "release/r.dll" ) ) );
      assertEquals( "1.1", read( new File( out, "src/lib.h" ) ) );
      assertFalse( new File( out, "src/lib.c" ).exists() );
      // The build number file holds the build count, a newline and the padded version; the count
      // is 1 because 1.1 was uploaded once.
      assertEquals( "1\n1.1.0", read( new File( out, "debug/lib-component.build.number" ) ) );
      assertFalse( new File( out, "debug/libDebug-Compiled.zip" ).exists() );
   }

   @Test
   public void versionPatternPicksTheLastMatchingVersion()
   {
      // The Java text 1\\..* reaches the attribute as 1\..*. It matches both 1.0.0 and 1.1.0, and
      // the later one is chosen, while 1\.0\..* matches only 1.0.0.
      assertEquals( "1.1.0", fetch( "versionPattern='1\\..*'" ).getProperty( "lib.version" ) );
      assertEquals( "1.0.0", fetch( "versionPattern='1\\.0\\..*'" ).getProperty( "lib.version" ) );
      // A pattern that no uploaded version matches fails the build instead of falling back to the
      // latest.
      fails( dir, "<getcomponentversion id='lib' repository='${d}/repo/lib' versionPattern='1\\.2\\..*'/>",
             message( "NoApplicableVersionFound" ) );
   }

   @Test
   public void fullSourceUnpacksEverySourceFile()
   {
      fetch( "sourceDir='${d}/out/src' fullSource='true'" );
      assertEquals( "1.1", read( new File( out, "src/lib.c" ) ) );
   }

   @Test
   public void anUpToDateCopyIsFetchedAgainOnlyWhenOverwrittenOrRebuilt()
   {
      File dll = new File( out, "debug/d.dll" );
      // The first fetch unpacks the dll; deleting it shows whether a later fetch unpacks again.
      fetch( "debugDir='${d}/out/debug'" );
      assertTrue( dll.delete() );

      // An unchanged build is not unpacked a second time, even though the dll is now gone.
      fetch( "debugDir='${d}/out/debug'" );
      assertFalse( dll.exists() );

      fetch( "debugDir='${d}/out/debug' overwrite='true'" );
      assertTrue( dll.delete() );

      // Republishing 1.1 raises its build count to 2, and the next plain fetch unpacks again and
      // copies build number 2.
      publish( "lib", "1.1", "debug/d.dll" );
      fetch( "debugDir='${d}/out/debug'" );
      assertEquals( "2\n1.1.0", read( new File( out, "debug/lib-component.build.number" ) ) );
      assertTrue( dll.exists() );
   }

   @Test
   public void revisionReportListsFilesOfTheVersionChangedSinceTheDate()
   {
      SimpleDateFormat format = new SimpleDateFormat( "EEEE MMM d yyyy HH:mm:ss z", Locale.ENGLISH );
      long now = System.currentTimeMillis();
      // before is two hours ago, since is one hour ago and after is now, so only revisions dated
      // after come later than since.
      String before = format.format( new Date( now - 7200000 ) );
      String since = format.format( new Date( now - 3600000 ) );
      String after = format.format( new Date( now ) );
      // old.txt has the right version but an earlier date, and other.txt has the right date but
      // version 1.0.0. Only new.txt matches both the fetched 1.1.0 and the date filter.
      write( new File( dir, "repo/lib/revision.xml" ), "<revisions>"
             + "<revision version='1.1.0' date='" + before + "'><file filename='old.txt'/></revision>"
             + "<revision version='1.1.0' date='" + after + "'><file filename='new.txt'/></revision>"
             + "<revision version='1.0.0' date='" + after + "'><file filename='other.txt'/></revision>"
             + "</revisions>" );
      // The report goes to the working directory as <id><version>_revisionReport.xml, not into the
      // temporary folder, so finally deletes it.
      File report = new File( "lib1.1.0_revisionReport.xml" );
      Locale locale = Locale.getDefault();
      try
      {
         // Written and read on machines with other default locales.
         Locale.setDefault( Locale.GERMAN );
         fetch( "debugDir='${d}/out/debug' date='" + since + "'" );
         String text = read( report );
         assertTrue( text.contains( "filename=\"new.txt\"" ) );
         assertFalse( text.contains( "old.txt" ) );
         assertFalse( text.contains( "other.txt" ) );
      }
      finally
      {
         // Restoring the default locale keeps the German setting from leaking into other tests in
         // the same JVM.
         Locale.setDefault( locale );
         report.delete();
      }
   }

   @Test
   public void revisionReportOfAnEmptyOrUnreadableRevisionFile()
   {
      String date = "date='Monday Dec 14 2026 10:00:00 UTC'";
      File report = new File( "lib1.1.0_revisionReport.xml" );
      try
      {
         write( new File( dir, "repo/lib/revision.xml" ), "<revisions/>" );
         fetch( date );
         assertFalse( read( report ).contains( "<file" ) );

         // A revision dated 'today' cannot be parsed. It fails the build with RevisionParseFailed
         // unless failonerror is false, which stores the message in getdependencies.failed
         // instead.
         write( new File( dir, "repo/lib/revision.xml" ), "<revisions><revision version='1.1.0' date='today'/></revisions>" );
         fails( dir, "<getcomponentversion id='lib' repository='${d}/repo/lib' " + date + "/>", message( "RevisionParseFailed" ) );
         Project project = fetch( date + " failonerror='false'" );
         assertEquals( message( "RevisionParseFailed" ), project.getProperty( "getdependencies.failed" ) );
      }
      finally
      { report.delete(); }
   }

   @Test
   public void failonerrorOffRecordsProblemsAndCarriesOn()
   {
      String missing = "<getcomponentversion id='lib' repository='${d}/missing' debugDir='${d}/out/debug'";
      BuildException e = assertThrows( BuildException.class, () -> run( dir, missing + "/>" ) );
      assertTrue( e.getMessage().startsWith( "Unable to access component.xml file" ) );

      // With failonerror false the text goes to getdependencies.failed and the next task still
      // runs; the stored text differs from the thrown message.
      Project project = run( dir, missing + " failonerror='false'/><property name='after' value='yes'/>" );
      assertTrue( project.getProperty( "getdependencies.failed" ).startsWith( "Could not find file" ) );
      assertEquals( "yes", project.getProperty( "after" ) );

      write( new File( dir, "empty/component.xml" ), "<component><versionlist/></component>" );
      project = run( dir, "<getcomponentversion id='lib' repository='${d}/empty' failonerror='false'/>" );
      assertEquals( message( "NoVersionsFound" ), project.getProperty( "getdependencies.failed" ) );
   }

   private Project fetchApp( String app )
   {
      return run( dir, "<getcomponentwithdependenciesversion id='" + app + "' repository='${d}/repo/" + app
                       + "' debugDir='${d}/out/" + app + "'>"
                       + "<getcomponentversion id='lib' repository='${d}/repo/lib' debugDir='${d}/out/lib'/>"
                       + "<getcomponentversion id='tool' repository='${d}/repo/tool' debugDir='${d}/out/tool'/>"
                       + "<getcomponentversion id='other' repository='${d}/repo/other' debugDir='${d}/out/other' "
                       + "versionPattern='1\\..*'/>"
                       + "</getcomponentwithdependenciesversion>" );
   }

   @Test
   public void dependenciesAreFetchedAtTheVersionsThatDependsXmlPins()
   {
      // tool and other each get 1.0 and 2.0, so a pin and the newest version give different
      // answers.
      for ( String component : new String[] { "tool", "other" } )
      {
         publish( component, "1.0", "debug/t.dll" );
         publish( component, "2.0", "debug/t.dll" );
      }
      // depends.xml sits in the debug folder, so it ships in the app's debug zip. It pins lib to
      // 1.0.x and tool to 1.x and leaves other out.
      write( new File( dir, "in/app-1.0/debug/depends.xml" ),
             "<depends><dependency id='lib' version='1\\.0\\..*'/><dependency id='tool' version='1\\..*'/></depends>" );
      publish( "app", "1.0", "debug/a.exe" );

      Project project = fetchApp( "app" );
      assertEquals( "1.0.0", project.getProperty( "app.version" ) );
      assertTrue( new File( out, "app/depends.xml" ).exists() );
      // lib stays at 1.0.0 although 1.1 exists, and d.dll holding 1.0 proves which build was
      // unpacked.
      assertEquals( "1.0.0", project.getProperty( "lib.version" ) );
      assertEquals( "1.0", read( new File( out, "lib/d.dll" ) ) );
      // tool's pin excludes 2.0.0. other, absent from depends.xml, takes 1.0.0 from its own
      // versionPattern.
      assertEquals( "1.0.0", project.getProperty( "tool.version" ) );
      assertEquals( "1.0.0", project.getProperty( "other.version" ) );
   }

   @Test
   public void withoutDependsXmlTheLatestVersionsAreFetched()
   {
      publish( "tool", "1.0", "debug/t.dll" );
      publish( "other", "1.0", "debug/t.dll" );
      publish( "bare", "1.0", "debug/b.exe" );

      // bare has no depends.xml, so lib falls back to its newest version, 1.1.0.
      Project project = fetchApp( "bare" );
      assertEquals( "1.1.0", project.getProperty( "lib.version" ) );
      assertEquals( "1.1", read( new File( out, "lib/d.dll" ) ) );
   }
}
