/*
 * Writes four small input files before each test, then runs uploadcomponent or
 * zipanduploadcomponent builds into repo. The tests check copied files, component.xml,
 * revision.xml, build number files and lock files. upload and zipAndUpload only return element
 * text, so several can be joined into one target and run in order. Failure cases use the bundle's
 * message keys, so the expected text follows messages.properties.
 */
package com.lanronia.ant.component;

import static com.lanronia.ant.component.AntBuild.fails;
import static com.lanronia.ant.component.AntBuild.message;
import static com.lanronia.ant.component.AntBuild.read;
import static com.lanronia.ant.component.AntBuild.run;
import static com.lanronia.ant.component.AntBuild.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * UploadComponent and ZipAndUploadComponent as a build file runs them.
 */
public class UploadComponentTest
{
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private File dir;
   private File repo;

   @Before
   public void setUp()
   {
      dir = folder.getRoot();
      repo = new File( dir, "repo" );
      // Each input holds one letter, so copies and zip entries can be told apart by name and
      // content.
      write( new File( dir, "in/a.txt" ), "a" );
      write( new File( dir, "debug/d.dll" ), "d" );
      write( new File( dir, "release/r.dll" ), "r" );
      write( new File( dir, "src/s.h" ), "s" );
   }

   private String upload( String attributes )
   {
      // The name docs, the version 1.2 and in as the one fileset are fixed; only the extra
      // attributes vary.
      return "<uploadcomponent name='docs' repository='${d}/repo' version='1.2' " + attributes
             + "><fileset dir='${d}/in'/></uploadcomponent>";
   }

   private String zipAndUpload( String attributes )
   {
      // No folder attribute is fixed, so each caller chooses which of debugDir, releaseDir and
      // sourceDir to pass.
      return "<zipanduploadcomponent name='lib' repository='${d}/repo' version='1.2' " + attributes + "/>";
   }

   private static List<String> entries( File zip ) throws Exception
   {
      // try-with-resources closes the zip before the list is returned; entries keep the zip's own
      // order.
      try ( ZipFile file = new ZipFile( zip ) )
      {
         return file.stream().map( ZipEntry::getName ).collect( Collectors.toList() );
      }
   }

   @Test
   public void uploadCopiesFilesetsAndRecordsTheVersion()
   {
      run( dir, "<uploadcomponent name='docs' repository='${d}/repo' version='1.2'>"
                + "<manifest displayname='D\u00f6cs' description='All docs' notes='First'/>"
                + "<fileset dir='${d}/in'/></uploadcomponent>" );

      assertEquals( "a", read( new File( repo, "docs-1.2.0/a.txt" ) ) );
      // Version 1.2 becomes folder docs-1.2.0 with build number 1 for the first upload.
      assertEquals( "1\n1.2.0", read( new File( repo, "docs-1.2.0/docs-component.build.number" ) ) );
      String component = read( new File( repo, "component.xml" ) );
      assertTrue( component.contains( "<name>docs</name>" ) );
      assertTrue( component.contains( "<displayname>D\u00f6cs</displayname>" ) );
      assertTrue( component.contains( "<description>All docs</description>" ) );
      assertTrue( component.contains( "<notes>First</notes>" ) );
      assertTrue( component.contains( "<version value=\"1.2.0\"/>" ) );
      assertTrue( read( new File( repo, "revision.xml" ) ).contains( "version=\"1.2.0\"" ) );
      // No lock file remains after a successful run.
      assertFalse( new File( repo, "component.lck" ).exists() );
      assertFalse( new File( repo, "revision.lck" ).exists() );
   }

   @Test
   public void zipAndUploadZipsEachFolder() throws Exception
   {
      run( dir, zipAndUpload( "debugDir='${d}/debug' releaseDir='${d}/release' sourceDir='${d}/src'" ) );

      File version = new File( repo, "lib-1.2.0" );
      // Each folder goes into its own zip, named <name>Debug-Compiled, <name>Release-Compiled or
      // plain <name> for sources. The entries carry no folder prefix.
      assertEquals( Collections.singletonList( "d.dll" ), entries( new File( version, "debug/libDebug-Compiled.zip" ) ) );
      assertEquals( Collections.singletonList( "r.dll" ), entries( new File( version, "release/libRelease-Compiled.zip" ) ) );
      assertEquals( Collections.singletonList( "s.h" ), entries( new File( version, "src/lib.zip" ) ) );
      assertEquals( "1\n1.2.0", read( new File( version, "lib-component.build.number" ) ) );
      assertTrue( read( new File( repo, "component.xml" ) ).contains( "<version value=\"1.2.0\"/>" ) );
      assertTrue( read( new File( repo, "revision.xml" ) ).contains( "version=\"1.2.0\"" ) );
      assertFalse( new File( repo, "component.lck" ).exists() );
   }

   @Test
   public void uploadsOfOneVersionCountBuildsUntilCleaned()
   {
      // Both uploads run in one build; the second needs overwrite because the first created the
      // version folder.
      run( dir, upload( "" ) + upload( "overwrite='true'" ) );
      assertEquals( "2\n1.2.0", read( new File( repo, "docs-1.2.0/docs-component.build.number" ) ) );
      String component = read( new File( repo, "component.xml" ) );
      // After two uploads the version appears once in component.xml, while revision.xml gains one
      // revision element per upload.
      assertEquals( component.indexOf( "1.2.0" ), component.lastIndexOf( "1.2.0" ) );
      // Splitting on "<revision " gives one piece more than the number of revision elements, so
      // one is subtracted.
      assertEquals( 2, read( new File( repo, "revision.xml" ) ).split( "<revision " ).length - 1 );

      write( new File( repo, "docs-1.2.0/stale.txt" ), "old" );
      // clean empties the version folder first, removing stale.txt, and restarts the build count
      // at 1.
      run( dir, upload( "overwrite='true' clean='true'" ) );
      assertEquals( "1\n1.2.0", read( new File( repo, "docs-1.2.0/docs-component.build.number" ) ) );
      assertFalse( new File( repo, "docs-1.2.0/stale.txt" ).exists() );

      // zipanduploadcomponent repeats into the same version without overwrite and still counts up
      // to 2.
      run( dir, zipAndUpload( "debugDir='${d}/debug'" ) + zipAndUpload( "debugDir='${d}/debug'" ) );
      assertEquals( "2\n1.2.0", read( new File( repo, "lib-1.2.0/lib-component.build.number" ) ) );
   }

   @Test
   public void notesGivenAfterTheFirstUploadAreStored()
   {
      run( dir, upload( "" ) );
      // With no manifest, the first upload writes an empty notes element.
      assertTrue( read( new File( repo, "component.xml" ) ).contains( "<notes/>" ) );
      // A manifest on a later version that gives only notes replaces the notes in component.xml.
      run( dir, "<uploadcomponent name='docs' repository='${d}/repo' version='1.3'><manifest notes='Later'/>"
                + "<fileset dir='${d}/in'/></uploadcomponent>" );
      assertTrue( read( new File( repo, "component.xml" ) ).contains( "<notes>Later</notes>" ) );

      // The second zip upload adds a nested manifest with a non-ASCII note.
      run( dir, "<zipanduploadcomponent name='lib' repository='${d}/zips' version='1' debugDir='${d}/debug'/>"
                + "<zipanduploadcomponent name='lib' repository='${d}/zips' version='2' debugDir='${d}/debug'>"
                + "<manifest notes='Sp\u00e4ter'/></zipanduploadcomponent>" );
      assertTrue( read( new File( dir, "zips/component.xml" ) ).contains( "<notes>Sp\u00e4ter</notes>" ) );
   }

   @Test
   public void uploadRefusesAnExistingVersionAndLeavesTheRepository()
   {
      run( dir, upload( "" ) );
      String component = read( new File( repo, "component.xml" ) );
      String revisions = read( new File( repo, "revision.xml" ) );
      File version = new File( repo, "docs-1.2.0" );

      // Without overwrite, a second upload of 1.2 fails, and the version folder's absolute path is
      // filled into the message.
      fails( dir, upload( "" ), MessageFormat.format( message( "CurrentBuildVersionExists" ), version.getAbsolutePath() ) );
      // The failure comes before anything is written: component.xml, revision.xml and the build
      // count are unchanged.
      assertEquals( component, read( new File( repo, "component.xml" ) ) );
      assertEquals( revisions, read( new File( repo, "revision.xml" ) ) );
      assertEquals( "1\n1.2.0", read( new File( version, "docs-component.build.number" ) ) );
   }

   @Test
   public void zipAndUploadSkipsEmptyFoldersAndUploadsChangedOnes() throws Exception
   {
      new File( dir, "empty" ).mkdir();
      // An empty sourceDir produces no src folder in the version.
      run( dir, zipAndUpload( "debugDir='${d}/debug' sourceDir='${d}/empty'" ) );
      assertFalse( new File( repo, "lib-1.2.0/src" ).exists() );

      // The same file name with other content and an older time must not reuse the last zip.
      write( new File( dir, "debug2/d.dll" ), "other" ).setLastModified( 1000000000000L );
      // The new zip must hold the five-byte content other, not the d from the earlier zip.
      run( dir, "<zipanduploadcomponent name='lib' repository='${d}/repo' version='2' debugDir='${d}/debug2'/>" );
      try ( ZipFile zip = new ZipFile( new File( repo, "lib-2.0.0/debug/libDebug-Compiled.zip" ) ) )
      { assertEquals( 5, zip.getEntry( "d.dll" ).getSize() ); }
   }

   @Test
   public void locksAreHeldForOneRunAndReleasedWhenAStepFails()
   {
      for ( String task : new String[] { upload( "" ), zipAndUpload( "debugDir='${d}/debug'" ) } )
      {
         // An existing component.lck fails the task before it takes the revision lock, so no
         // revision.lck is left behind.
         File componentLock = write( new File( repo, "component.lck" ), "" );
         fails( dir, task, message( "CreateLockFileError" ) );
         assertTrue( componentLock.delete() );
         assertFalse( new File( repo, "revision.lck" ).exists() );

         File revisionLock = write( new File( repo, "revision.lck" ), "" );
         // A held revision lock fails the task, and no component.lck is left afterwards.
         fails( dir, task, message( "CreateRevsionLockError" ) );
         assertTrue( revisionLock.delete() );
         assertFalse( componentLock.exists() );

         // An unparseable component.xml fails the update, yet both locks are released.
         File componentXml = write( new File( repo, "component.xml" ), "not xml" );
         fails( dir, task, message( "UpdateComponentXMLFailed" ) );
         assertTrue( componentXml.delete() );
         assertFalse( componentLock.exists() );
         assertFalse( revisionLock.exists() );
      }
   }

   @Test
   public void missingAttributesFailTheBuild()
   {
      String fileset = "<fileset dir='${d}/in'/>";
      // Each required attribute, missing in turn, maps to its own message key; the fileset stays
      // so that only that attribute is absent.
      fails( dir, "<uploadcomponent repository='${d}/repo' version='1'>" + fileset + "</uploadcomponent>", message( "NameNull" ) );
      fails( dir, "<uploadcomponent name='a' version='1'>" + fileset + "</uploadcomponent>", message( "RepositoryNull" ) );
      fails( dir, "<uploadcomponent name='a' repository='${d}/repo'>" + fileset + "</uploadcomponent>", message( "VersionNull" ) );
      fails( dir, "<uploadcomponent name='a' repository='${d}/repo' version='1'/>", message( "NoFileSet" ) );
      fails( dir, "<uploadcomponent name='a' repository='${d}/repo' version='1'><manifest/><manifest/>"
                  + fileset + "</uploadcomponent>", message( "OnlyOneManifest" ) );

      fails( dir, "<zipanduploadcomponent repository='${d}/repo' version='1' debugDir='${d}/debug'/>", message( "NameNull" ) );
      fails( dir, "<zipanduploadcomponent name='a' version='1' debugDir='${d}/debug'/>", message( "RepositoryNull" ) );
      fails( dir, "<zipanduploadcomponent name='a' repository='${d}/repo' debugDir='${d}/debug'/>", message( "VersionNull" ) );
      // A zipanduploadcomponent with none of the three folder attributes fails with
      // DirectoryError.
      fails( dir, "<zipanduploadcomponent name='a' repository='${d}/repo' version='1'/>", message( "DirectoryError" ) );
      fails( dir, "<zipanduploadcomponent name='a' repository='${d}/repo' version='1' debugDir='${d}/debug'>"
                  + "<manifest/><manifest/></zipanduploadcomponent>", message( "OnlyOneManifest" ) );
   }
}
