/*
 * Ant task that picks one version of a component from a repository, publishes its details as
 * project properties, and unpacks its debug, release and source archives into local directories.
 * execute runs the steps in a fixed order: it checks attributes, then reads component.xml to pick
 * the version and its repository directory. Next it sets properties and compares build numbers,
 * which can end the run early. Last it unpacks the archives and, when a date is given, writes a
 * revision report. Each later step reads the version and repositoryDir chosen by
 * setAppropriateVersion. With failonerror false, errors set the getdependencies.failed property
 * and the run goes on instead of failing the build.
 */
package com.lanronia.ant.component;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.taskdefs.Echo;
import org.apache.tools.ant.taskdefs.Expand;
import org.apache.tools.ant.types.PatternSet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetComponentVersion extends Task
{
   /**
    * Full weekday name, abbreviated month, day, year, 24-hour time and zone, always parsed and
    * formatted in English. RevisionData uses the same pattern, so the date attribute and the
    * revision.xml dates share one format.
    */
   private static final String DATE_FORMAT = "EEEE MMM d yyyy HH:mm:ss z";
   
   // indicates to the task runner that there's an ant property coming up
   private static final String ANT_PROPERTY_CHAR = "$";
   
   /**
    * Component id; it prefixes the property names, the archive names and the build number file
    * name.
    */
   private String id;
   private String repository;
   /**
    * Version chosen by setAppropriateVersion; getBuildNumber and the revision report compare
    * against it.
    */
   private String version;
   /**
    * Regular expression that a whole version string must match; when null, the last listed version
    * is taken.
    */
   private String versionPattern;
   /**
    * Directory of the chosen version, from ComponentUtils; it holds the debug, release and src
    * subdirectories and the build number file.
    */
   private String repositoryDir;
   private String date;
   /**
    * Set only by setDate; the revision report is made only when it is true.
    */
   private boolean isDateSet;
   private String displayname;
   private String name;

   /**
    * Destination directories; protected so GetComponentWithDependenciesVersion can look for
    * depends.xml in them.
    */
   protected String debugDir;
   protected String releaseDir;
   protected String sourceDir;
   /**
    * Which archives getComponent fetches; checkAttributes clears the flag of any directory that is
    * unset.
    */
   private boolean getDebug;
   private boolean getRelease;
   private boolean getSource;
   private boolean fullSource;
   
   /**
    * When true, archives are fetched even if checkBuildNumber finds nothing newer.
    */
   private boolean overwrite;
   /**
    * Defaults to true, so errors throw BuildException; when false they only set the failure
    * property.
    */
   private boolean failonerror = true;

   public void execute() throws BuildException
   {
      try
      {
         setTaskName( "GetComponentVersion" );
         checkAttributes();
         getComponentInformation();
         setProperties();

         // With overwrite set, the build number check is skipped; otherwise checkBuildNumber must
         // report a newer repository build before anything is copied.
         if ( !overwrite && !checkBuildNumber() )
         {
            System.out.println( "Nothing to do!  Component already up to date." );
            return;
         }
         
         System.out.println( "Retrieving component..." );
         getComponent();
         
         // The report lists files from revision.xml entries dated at or after this date that carry
         // the chosen version.
         if ( isDateSet )
         {
            SimpleDateFormat dateFormat = new SimpleDateFormat( DATE_FORMAT, Locale.ENGLISH );
            try
            {
               Date parsedDate = dateFormat.parse( date );
               generateRevisionReport( parsedDate );
            }
            catch ( ParseException e )
            { 
               if(failonerror){
                   throw new BuildException( "Invalid Date", e );
               }else{
                   createFailureproperty( "Invalid Date: " + e.getMessage());
               } 
            }
         }
      } 
      catch ( BuildException exception )
      {
         // Prints the trace here, then rethrows so Ant still fails the build.
         exception.printStackTrace();
         throw exception; // rethrow the exception...
      }
   }

   //=======================================================
   // ^ATTLISTS^
   //=======================================================

   public void setId( String id )
   { this.id = id; }

   public void setRepository( String repository )
   { this.repository = repository; }
   
   public void setVersionPattern( String versionPattern )
   { this.versionPattern = versionPattern; }
   
   public void setDate( String date )
   {
     // The value "none", in any case, leaves no date set, so no revision report is written.
     if ( !date.equalsIgnoreCase( "none" ) )
     {
       this.date = date;
       isDateSet = true;
     }
   }
   
   public void setDebugDir( String dir )
   {
      debugDir = dir; 
      // Ant leaves an undefined ${...} reference in the value as written, so a value still holding
      // "$" turns off the debug fetch.
      getDebug = !( debugDir.contains( ANT_PROPERTY_CHAR ) );
   }
   
   public void setReleaseDir( String dir )
   {
      releaseDir = dir; 
      // Same rule as setDebugDir, for the release fetch.
      getRelease = !( releaseDir.contains( ANT_PROPERTY_CHAR ) );
   }
   
   public void setSourceDir( String dir )
   {
      sourceDir = dir; 
      // Any value, even one still holding "$", turns on the source fetch.
      getSource = true;
   }
   
   public void setFullSource( String s )
   {
      // Only "true", ignoring case, turns it on; any other value, such as "yes", turns it off.
      if( "true".equalsIgnoreCase( s ) == true )
      {
         fullSource = true;
      }
      else
      {
         fullSource = false;
      }
   }
   
   public void setOverwrite( String s )
   {
      // Same parsing as setFullSource.
      if( "true".equalsIgnoreCase( s ) == true )
      {
         overwrite = true;
      }
      else
      { 
         overwrite = false;
      }
   }
   
   /**
    * Same parsing as setFullSource.
    */
   public void setFailonerror( String s )
   {
      if( "true".equalsIgnoreCase( s ) == true )
      {
         failonerror = true;
      }
      else
      { 
         failonerror = false;
      }
   }
   
   //=======================================================
   // ^UTILITY FUNCTIONS^
   //=======================================================

   private void checkAttributes()
   {
      // With failonerror false, the run goes past this check with a null id.
      if ( id == null )
      {
          if(failonerror){
              throw new BuildException( ComponentResourceBundle.getString( "IdNull" ) );
          }else{
              createFailureproperty( ComponentResourceBundle.getString( "IdNull" ) );
          } 
      }
      
      if ( repository == null )
      {
         if(failonerror){
             throw new BuildException( ComponentResourceBundle.getString( "RepositoryNull" ) );
         }else{
             createFailureproperty( ComponentResourceBundle.getString( "RepositoryNull" ) );
         } 
      }

      // An unset directory always means its archive is not fetched.
      if ( debugDir == null ) 
      { getDebug = false; }
      if ( releaseDir == null ) 
      { getRelease = false; }
      if ( sourceDir == null ) 
      { getSource = false; }
      // With nothing to fetch, the task still picks the version and sets the properties;
      // checkBuildNumber then returns true and getComponent copies nothing.
      if ( !getDebug && !getRelease && !getSource )
      {
        Echo message = new Echo();
        message.setProject( getProject() );
        message.setMessage( "Debug, Release, or Source not specified. Getting Version number only." );
        message.execute();
      }
   }
   
   private void getComponentInformation()
   {
      // The repository root must hold component.xml; ComponentHandler collects its version list,
      // display name and name.
      String xmlFile = repository + "/component.xml";
      System.out.println( "Reading component info: (" + xmlFile + ")" );
      
      File componentFile = new File( xmlFile );
      SAXParserFactory factory = SAXParserFactory.newInstance();
      ComponentHandler handler = new ComponentHandler();
      try
      {
         SAXParser parser = factory.newSAXParser();
         System.out.println( "Parser: " + parser.toString() );
         parser.parse( componentFile, handler );
      } 
      catch ( Exception e )
      {
          if(failonerror){
              throw new BuildException( "Unable to access component.xml file due to the following exception: " + e, e );
          }else{
             createFailureproperty( "Unable to access component.xml file due to the following exception: " +
             e.getMessage());
          } 
      }
      // Runs even after a parse failure when failonerror is false, using whatever the handler
      // collected.
      setAppropriateVersion( handler.getVersions() );
      displayname = handler.getDisplayName();
      name = handler.getName();
   }
   
   private void setProperties()
   {
      Project project = getProject();
      // setNewProperty leaves an existing property unchanged, so values set earlier in the build
      // win.
      project.setNewProperty( id + ".version", version );
      project.setNewProperty( id + ".repository.dir", repositoryDir );
      project.setNewProperty( id + ".displayname", displayname );
      project.setNewProperty( id + ".name", name );
   }
   
   /**
    * Each archive comes from its own subdirectory of repositoryDir. For id core these are
    * debug/coreDebug-Compiled.zip, release/coreRelease-Compiled.zip and src/core.zip.
    */
   private void getComponent()
   {
      if ( getDebug )
      {
    	 unpackZipFile( new File( repositoryDir, "debug" ), 
                        new File( debugDir ), id + "Debug-Compiled.zip", false);
      }
      if ( getRelease )
      {
    	 unpackZipFile( new File( repositoryDir, "release" ), 
                        new File( releaseDir ), id + "Release-Compiled.zip", false);
      }
      if ( getSource )
      {
    	  unpackZipFile(new File( repositoryDir, "src" ),
                        new File( sourceDir), id + ".zip", true);
      }
   }
   
   /**
    * Copies the archive into destDir and expands it there. It then copies the build number file
    * beside it, and the copied archive is deleted whether or not these steps succeed.
    */
   private void unpackZipFile(File srcDir, File destDir, String zipname, boolean isSourcePackage)
   {
      File srcPkg = new File( srcDir, zipname );
      File destPkg = new File( destDir, zipname );
      // srcDir is a subdirectory of repositoryDir, so its parent is repositoryDir, where the build
      // number file for the chosen version lives.
      File buildNumberFile = new File(srcDir.getParent(), id + "-component.build.number"); 
      
      try
      {
          Copy copy = new Copy();
          copy.setProject( getProject() );
          copy.setFile( srcPkg );
          copy.setTodir( destDir );
          copy.execute();
          
          Expand expand = new Expand();
          expand.setProject( getProject() );
          expand.setSrc( destPkg );
          expand.setDest( destDir );
          
          // Without fullSource, a source package yields only its header files.
          if ( isSourcePackage && !fullSource )
          {
        	  PatternSet patternSet = new PatternSet();
        	  patternSet.setProject( getProject() );
        	  patternSet.setIncludes( "**/*.h" );
        	  expand.addPatternset(patternSet);
          }
          expand.execute();
          
          // This copy lets the next run's checkBuildNumber see what is installed; overwrite makes
          // Ant copy the file even when the target looks newer.
          copy = new Copy();
          copy.setProject( getProject() );
          copy.setFile( buildNumberFile );
          copy.setTodir( destDir );
          copy.setOverwrite( true );
          copy.execute();
      }
      catch ( Exception e )
      {
          // A failure in the copy, the expand or the build number copy gets this same message.
          if(failonerror){
              throw new BuildException( "Could not find file " + srcPkg.toString() + " to copy.", e );
          }else{
             createFailureproperty( "Could not find file " + srcPkg.toString() + " to copy."); 
          } 
      }
      finally
      {
          // Runs on success and on failure, so destDir keeps only the expanded contents; errors
          // while deleting are ignored.
          try
          {
              Delete delete = new Delete();
              delete.setProject( getProject() );
              delete.setFile( destPkg );
              delete.execute();
          }
          catch ( Exception e ) { }
      }
   }
   
   private void setAppropriateVersion( List versions )
   {
      if ( versions.size() == 0 )
      { 
        if(failonerror){
            throw new BuildException( ComponentResourceBundle.getString( "NoVersionsFound" ) );
        }else{
           createFailureproperty(ComponentResourceBundle.getString( "NoVersionsFound" )); 
        } 
      }
       
      // An iterator started at the list size walks backwards with previous(), so the last listed
      // version that matches wins.
      ListIterator iterator = versions.listIterator( versions.size() );
      if ( versionPattern != null )
      {
         while ( iterator.hasPrevious() ) 
         {
            String string = (String)iterator.previous();
            
            // matches needs the whole string to fit. Example: versions 1.0, 1.1 and 2.0 with
            // pattern 1\..* skip 2.0 and pick 1.1; with no pattern, 2.0 is taken.
            if ( string.matches( versionPattern ) )
            {
               version = string;
               break;
            }
         }
         
         if ( version == null ) 
         {
             if(failonerror){
                 throw new BuildException( ComponentResourceBundle.getString( "NoApplicableVersionFound" ) );
             }else{
                createFailureproperty( ComponentResourceBundle.getString( "NoApplicableVersionFound" )); 
             } 
         }
      }
      else if ( iterator.hasPrevious() ) // get last version
      { version = (String)iterator.previous(); }
      
      // Built from the repository, id and chosen version; unpacking and the build number check
      // read from here.
      repositoryDir = ComponentUtils.getRepositoryDirectory( repository, id, version );
   }
   
   private void generateRevisionReport( Date compiledDate )
   {
      File xmlFile = new File( repository + "/revision.xml" );
      
      // Without repository/revision.xml, no report is written and no error is raised.
      if ( !xmlFile.exists() )
      {
         return;
      }
      
      SAXParserFactory factory = SAXParserFactory.newInstance();
      RevisionHandler handler = new RevisionHandler();
      SAXParser parser;
      try
      {
         parser = factory.newSAXParser();
         parser.parse( xmlFile, handler );
      } 
      catch ( Exception e )
      { 
          if(failonerror){
              throw new BuildException( ComponentResourceBundle.getString( "RevisionParseFailed" ), e );
          }else{
             createFailureproperty( ComponentResourceBundle.getString( "RevisionParseFailed" )); 
          } 
      }
      
      // Files from revisions dated on or after compiledDate whose version compares equal to the
      // chosen one, each listed once.
      List files = handler.getFileList( compiledDate, version );
      // A relative path, so the report lands in the JVM's working directory under a name such as
      // core1.1_revisionReport.xml.
      File out = new File( "./" + id + version + "_revisionReport.xml" );
      
      // reset report file
      out.delete();
      try
      {
         // Seeds the file with an empty changes root so the DOM parse below has a document to
         // extend; it is written only when createNewFile makes a new file.
         if ( out.createNewFile() )
         {
            BufferedWriter writer = new BufferedWriter( new FileWriter( out ) );
            writer.write( "<changes/>" );
            writer.close();
         }
      } 
      catch ( IOException e )
      { 
          if(failonerror){
              throw new BuildException( ComponentResourceBundle.getString( "RevisionXMLError" ), e );
          }else{
             createFailureproperty( ComponentResourceBundle.getString( "RevisionXMLError" )); 
          } 
      }
      
      try
      {
         Document report;
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         DocumentBuilder db = dbf.newDocumentBuilder();
         
         report = db.parse( out );
         // A date element records when the report was made; it is followed by one file element per
         // changed file, all directly under changes.
         Element parent = report.createElement( "date" );
         
         SimpleDateFormat revDateFormat = new SimpleDateFormat( DATE_FORMAT, Locale.ENGLISH );
         Date now = Calendar.getInstance().getTime();
         parent.setAttribute( "date", revDateFormat.format( now ) );
         
         Element currentChildElement;
         report.getDocumentElement().appendChild( parent );
         
         Iterator iterator = files.iterator();
         while( iterator.hasNext() )
         { 
            currentChildElement = report.createElement( "file" );
            currentChildElement.setAttribute( "filename", (String)iterator.next() );
            report.getDocumentElement().appendChild( currentChildElement );
         }
         
         writeReport( report, out.getPath() );
      }
      catch ( Exception e )
      { 
          if(failonerror){
              throw new BuildException( ComponentResourceBundle.getString( "UpdateRevisionXMLFailed" ), e );
          }else{
             createFailureproperty( ComponentResourceBundle.getString( "UpdateRevisionXMLFailed" )); 
          } 
      }
      
   }
   
   /**
    * Serialises to a string first, then writes it as UTF-8 whatever the platform default encoding
    * is; the indent-amount key asks transformers that honour it for four-space indentation.
    */
   private void writeReport( Document report, String destination ) throws Exception
   {
      TransformerFactory tf = TransformerFactory.newInstance();
      Transformer transformer = tf.newTransformer();
      transformer.setOutputProperty( OutputKeys.METHOD, "xml" );
      transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
      transformer.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "4" );
      DOMSource source = new DOMSource( report );
      
      StringWriter stringWriter = new StringWriter();
      StreamResult result = new StreamResult( stringWriter );
      transformer.transform( source, result );
      
      BufferedWriter out = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( destination ), "UTF-8" ) );
      out.write( stringWriter.toString() );
      out.close();
   }
   
   /**
    * Returns true when archives should be fetched. pluginBuild is the lowest build number among
    * the enabled destination directories, so one stale directory causes a fetch. Example: debug
    * holds 41 and release holds 42, giving 41; a repository build of 42 returns true and 41
    * returns false. A missing local file gives -1, which any readable repository build beats; an
    * unreadable repository file or no enabled directory returns true.
    */
   private boolean checkBuildNumber()
   {
      int pluginBuild = Integer.MAX_VALUE;
      int repositoryBuild;
      
      // find the build number, thats a good start to see if there are any updates,
      // if pluginBuild is still MAX_VALUE then one of the directories was not used
      String[] plugin = { ( getDebug ? debugDir : null ), ( getRelease ? releaseDir : null  ), ( getSource ? sourceDir : null  ) };
      for ( int i = 0; i < plugin.length; i++ ) 
      {
         if (plugin[ i ] != null )
            pluginBuild = Math.min( getBuildNumber( plugin[ i ] ), pluginBuild );   
      }
      
      // if this is less than or equal to pluginBuild than there are no updates!
      repositoryBuild = getBuildNumber( repositoryDir );
      if ( pluginBuild != Integer.MAX_VALUE && repositoryBuild != -1 )
         return repositoryBuild > pluginBuild;
      else
      {
         // get whatever is there!
         return true;
      }
   }
   
   /**
    * Reads id-component.build.number in dir. The first line must be an integer build number and
    * the second must equal the chosen version; a missing file, other content or a version mismatch
    * yields -1.
    */
   private int getBuildNumber( String dir )
   {
      //something bogus in case this fails
      int buildNumber = -1;
      FileReader freader;
      try
      {
         freader = new FileReader( new File( dir, id + "-component.build.number" ) );
         BufferedReader reader = new BufferedReader( freader );
         buildNumber = Integer.parseInt( reader.readLine() );
         
         // check the version number to MAKe SURE that the version number matches and that this is 
         //  really an updated version
         if ( !version.equals( reader.readLine() ) )
         { buildNumber = -1; }
         reader.close();
      }
      catch ( Exception e )
      {
         // buildNumber = -1
      }
      
      return buildNumber;
   }
   
    /**
     * Every failure message is set on the one getdependencies.failed property.
     */
    protected void createFailureproperty(String name){              
        Project project = getProject();
        project.setProperty("getdependencies.failed",name); 
    } 
   
    /**
     * GetComponentWithDependenciesVersion matches its nested tasks to depends.xml entries by this
     * id, ignoring case.
     */
    protected String getId(){
        return id;
    }
   
}
