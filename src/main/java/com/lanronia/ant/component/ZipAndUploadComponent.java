/*
 * Publishes a component build into a repository directory as an Ant task. It zips whichever of the
 * debug, release and source directories were set and copies each zip into a per-version folder
 * obtained from ComponentUtils. It then records the upload in component.xml, a build-number file
 * and revision.xml. execute runs a fixed sequence of private steps that share the task's fields,
 * so the attributes and the nested manifest set by Ant must already be in place. Two lock files in
 * the repository, made with createNewFile, make a second run fail while they exist, and
 * zipAndCopyDirectories stamps copyTime for updateRevisionXML to compare file times against.
 */
package com.lanronia.ant.component;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Zip;
import org.apache.tools.ant.types.FileSet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ZipAndUploadComponent extends Task 
{
	/**
	 * Used for both the component <updated> text, in the default locale, and the revision date
	 * attribute, in English so that any machine reads it. Both follow the default time zone.
	 */
	public static final String DATE_FORMAT = "EEEE MMM d yyyy HH:mm:ss z";
	/**
	 * Each upload kind pairs a zip-name suffix, appended to the component name, with a subfolder
	 * of the version directory; for example name core gives coreRelease-Compiled.zip copied into
	 * release, and core.zip into src.
	 */
	public static final String DEBUG_SUFFIX	= "Debug-Compiled.zip";	
	public static final String DEBUG_DIR		= "debug";
	public static final String RELEASE_SUFFIX	= "Release-Compiled.zip";
	public static final String RELEASE_DIR	= "release";
	public static final String SOURCE_SUFFIX	= ".zip";
	public static final String SOURCE_DIR		= "src";
	
	private String name;
	private String repository;
	private String version;
	private String displayname;
	private String description;
	private String notes;
	private String debugDir;
	private String releaseDir;
	private String sourceDir;
	/**
	 * These flags are set only by the matching directory setters, and checkAttributes requires at
	 * least one of them to be true.
	 */
	private boolean uploadDebug = false;
	private boolean uploadRelease = false;
	private boolean uploadSource = false;
	private boolean clean;
	private ManifestElement manifest;
	/**
	 * Null until this run has created the lock, so the finally block in execute never deletes a
	 * lock file made by another run.
	 */
	private File lockfile;
	private File revisionLock;
	private boolean overwrite = false;
	/**
	 * Set at the end of zipAndCopyDirectories and read by getModifiedFiles; it stays zero until
	 * then.
	 */
	private long copyTime;


	/**
	 * 
	 * 1. checkAttributes
	 * 2. create lockfiles
	 * 3. updateComponentXML
	 * 4. clean
	 * 5. zipAndCopyDirectories
	 * 6. updateBuildNumber
	 * 7. updateRevisionXML
	 * 8. remove lockfiles
	 */
	public void execute() throws BuildException 
	{
		// updateBuildNumber reads its file from the version directory after clean may have deleted
		// that directory, so a run with clean set restarts the build number at 1.
		try
		{
			setTaskName("ZipAndUploadComponent");
			checkAttributes();
			createLockFile();
			createRevisionLockFile();
			updateComponentXML();
			clean();
			zipAndCopyDirectories();
			updateBuildNumber();
			updateRevisionXML();
		}
		catch (IOException e)
		{
			// Only IOException, declared by checkAttributes and zipAndCopyDirectories, ends up
			// here; a BuildException from any step reaches Ant after the finally block has run.
			return;
		}
		finally
		{
			// no matter what remove lockfile
			removeLockFile();
			// If the component lock was taken but the revision lock was not, revisionLock is still
			// null and only the component lock is deleted.
			removeRevisionLockFile();
		}
	}

    public void setName( String name)
    {
        this.name = name;
    }

    public void setRepository( String repository )
    {
        this.repository = repository;
    }

    public void setVersion( String version )
    {
        // The version is padded when it is set, so every later use, including directory names and
        // the versionlist entry, sees at least three dot-separated parts.
        this.version = padVersionString( version );
    }        

	public void setClean( boolean clean )
	{
		this.clean = clean;
	}
	
	public void setOverwrite( boolean overwrite )
	{
		this.overwrite = overwrite;	
	}
	
   	public void setDebugDir( String debugDir )
    {
        this.debugDir = debugDir;
        // Giving the attribute is what enables this upload kind; the directory itself is checked
        // only later, in zipAndCopy.
        uploadDebug = true;    
    }

   	
   	public void setReleaseDir( String releaseDir )
    {
        this.releaseDir = releaseDir;
        uploadRelease = true;
    }

   	
   	public void setSourceDir( String sourceDir )
    {
        this.sourceDir = sourceDir;
        uploadSource = true;
    }
   	
   	
	/**
	 * Ant calls this once per nested manifest element, and a second manifest element makes it
	 * throw.
	 */
	public ManifestElement createManifest()
	{
		if ( null == manifest )
		{
			manifest = new ManifestElement();
			return manifest;
		}

		throw new BuildException (ComponentResourceBundle.getString("OnlyOneManifest") );
	}


	private void checkAttributes () throws IOException
	{
		if ( name == null )
		{
			throw new BuildException( ComponentResourceBundle.getString("NameNull") );
		}
		
		if ( repository   == null )
		{
			throw new BuildException( ComponentResourceBundle.getString("RepositoryNull") );
		}

		// create it if it isn't there already
		File f = new File(repository);
		if ( !f.exists() )
		{
			// This runs before the version check, so a run rejected for a missing version can
			// still leave a new repository directory behind.
			f.mkdirs();	
		}
		
		if ( version == null )
		{
			throw new BuildException( ComponentResourceBundle.getString("VersionNull") );
		}

		// check that atleast one upload directory was specified
		if (	(!uploadDebug) && (!uploadRelease) && (!uploadSource)	)
		{
			throw new BuildException( ComponentResourceBundle.getString("DirectoryError"));	
		}
	}
	

	private void createLockFile ()
	{
		File lock = new File(repository + "/component.lck");
		
		try
		{
			// createNewFile creates the file only when none exists, so a lock left by an earlier
			// or concurrent run makes this return false.
			if ( lock.createNewFile() )
			{
				// only remember the lock once it is ours
				lockfile = lock;
				return;
			}
		}
		catch (Exception e)
		{
			//swallow it
		}

		// Reached both when the lock file already exists and when creating it threw.
		throw new BuildException( ComponentResourceBundle.getString("CreateLockFileError") );
	}


	private void removeLockFile ()
	{
		if ( lockfile == null )
		{
			return;
		}

		if ( lockfile.delete() == false )
		{
			// This is called from the finally block in execute, so a failed delete throws from
			// there.
			throw new BuildException( ComponentResourceBundle.getString("DeleteLockFileError"));
		}
	}


	private void createRevisionLockFile ()
	{
		File lock = new File(repository + "/revision.lck");
		
		try
		{
			if ( lock.createNewFile() )
			{
				// only remember the lock once it is ours
				revisionLock = lock;
				return;
			}
		}
		catch (Exception e)
		{
			//swallow it
		}

		throw new BuildException( ComponentResourceBundle.getString("CreateRevsionLockError") );
	}


	private void removeRevisionLockFile ()
	{
		if ( revisionLock == null )
		{
			return;
		}

		if ( revisionLock.delete() == false )
		{
			throw new BuildException( ComponentResourceBundle.getString("DeleteLockFileError"));
		}
	}


	private void updateComponentXML () 
	{
		File readXML = new File( repository + "/component.xml" );
		try
		{
			// The skeleton has no updated element, so the date is written only into files that
			// already contain one.
			if( readXML.createNewFile() )
			{
				// we just created the xml file now put our own file in here for now
				BufferedWriter b = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( readXML ), "UTF-8" ) );
				b.write( "<component>\n" );
				b.write( "<name>" + name + "</name>" );
				b.write( "<displayname>" + name + "</displayname>" );
				b.write( "<description>" + name + "</description>" );
				b.write( "<notes/>" );
				b.write( "<versionlist/>" );
				b.write( "</component>" );
				b.close();
				b = null;
			}
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Both features turn off the loading of external entities while the repository file is
			// parsed.
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse( readXML );
			NodeList children = doc.getDocumentElement().getChildNodes();
			// Only direct children of the root element are matched, by element name; other nodes
			// and unknown elements are left untouched.
			for( int i = 0; i < children.getLength(); ++i )
			{
				Node node = children.item( i );
				if( node.getNodeType() == Node.ELEMENT_NODE )
				{
					Element e = (Element)node;
					String nodeName = e.getNodeName();
					if( "name".equals( nodeName ) ) 
					{
						setElementText( e, name );
					}
					else if( "displayname".equals( nodeName ) )
					{
						setElementText( e, displayname );
					}
					else if( "description".equals( nodeName ) )
					{
						setElementText( e, description );
					}
					else if( "notes".equals( nodeName ) )
					{
						setElementText( e, notes );
					}
					else if( "updated".equals( nodeName ) )
					{
						SimpleDateFormat formatter = new SimpleDateFormat( DATE_FORMAT );
						String date = formatter.format( Calendar.getInstance().getTime() );
						setElementText( e, date );
					}
					else if( "versionlist".equals( nodeName ) )
					{
						addVersion( e, doc );
					}
				}
				
				node = null;
			}
			
			// The whole document is serialized back over component.xml, so the file takes the
			// transformer's indentation rather than its old formatting.
			writeComponentXML( doc );
		}
		catch( Exception e )
		{
			throw new BuildException( ComponentResourceBundle.getString("UpdateComponentXMLFailed"), e );
		}
	}
	
	
	private void updateRevisionXML()
	{
		File readXML = new File( repository + "/revision.xml" );

		try
		{
			// A missing revision.xml starts as an empty revisions root, to which the first
			// revision is then appended.
			if ( readXML.createNewFile() )
			{
				// we just create the xml file now put our own file in here for now
				BufferedWriter b = new BufferedWriter ( new FileWriter(readXML) );
				b.write("<revisions/>");
				b.close();
				b = null;
			}
		}
		catch (IOException e)
		{
			  throw new BuildException( ComponentResourceBundle.getString("RevisionXMLError"), e);
		}
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse( readXML );
			// The revision element is attached before files are listed, so a run with no newer
			// files still adds a revision carrying only its version and date.
			Element revNode = addRevision( doc );
			doc.getDocumentElement().appendChild(revNode);
			Vector modifiedFiles = new Vector();
			// Only files under the version directory whose timestamps are later than copyTime are
			// listed, each by its path string.
			getModifiedFiles( modifiedFiles, new File( ComponentUtils.getRepositoryDirectory(repository, name, version)) );
			for ( Iterator i = modifiedFiles.iterator(); i.hasNext(); )
			{
				Element e = doc.createElement( "file" );
				e.setAttribute( "filename", (String)i.next());
				revNode.appendChild(e);
			}
			writeRevisionXML( doc );
		}
		catch( Exception e )
		{
			throw new BuildException( ComponentResourceBundle.getString("UpdateRevisionXMLFailed"), e );
		}
		
	}
	
	private void writeComponentXML( Document doc ) throws Exception
	{
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer identity = factory.newTransformer();
		identity.setOutputProperty(OutputKeys.METHOD, "xml");
		identity.setOutputProperty(OutputKeys.INDENT, "yes");
		identity.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		Source source = new DOMSource( doc );
		StringWriter result = new StringWriter();
		// The document is serialized into a string first, so the file is opened for writing only
		// after the transform has succeeded.
		identity.transform( source, new StreamResult( result ) );
		
		BufferedWriter b = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( repository + "/component.xml" ), "UTF-8" ));
		b.write( result.toString() );
		b.close();
		b = null;
	}
	
	
	private void writeRevisionXML( Document doc ) throws Exception
	{
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer identity = factory.newTransformer();
		identity.setOutputProperty(OutputKeys.METHOD, "xml");
		identity.setOutputProperty(OutputKeys.INDENT, "yes");
		identity.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		Source source = new DOMSource(doc);
		StringWriter result = new StringWriter();
		// Same serialization as writeComponentXML, written over revision.xml in UTF-8.
		identity.transform( source, new StreamResult( result ) );
		
		BufferedWriter b = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( repository + "/revision.xml"), "UTF-8" ));
		b.write( result.toString() );
		b.close();
		b = null;
	}
	
	/**
	 * An existing first text child is replaced, and an empty element such as <notes/> gets one. A
	 * null value keeps the old text.
	 */
	private void setElementText( Element element, String text )
	{
		if ( text != null) 
		{
			Node textNode = element.getFirstChild();
			// A first child that is an element or a comment leaves the element unchanged.
			if( textNode != null && textNode.getNodeType() == Node.TEXT_NODE )
			{
				((Text)textNode).setData( text );
			}
			else if ( textNode == null )
			{
				element.appendChild( element.getOwnerDocument().createTextNode( text ) );
			}
		}

	}

	private void addVersion( Element element, Document doc )
	{
		// getElementsByTagName searches all descendants, not only direct children. Matching is
		// exact text, so with the version padded to 1.2.0 an existing entry of 1.2 does not match
		// and a second entry is added.
		NodeList versions = element.getElementsByTagName("version");
		for( int i = 0; i < versions.getLength(); ++i )
		{
			Element version = ((Element)versions.item(i));
			String value = version.getAttribute("value");
			if( value.equals( this.version ) )
			{
				return;
			}
		}

		Element version = doc.createElement( "version" );
		version.setAttribute( "value", this.version );
		element.appendChild( version );
	}
	
	
	private Element addRevision( Document doc )
	{
		// Each call builds a new element holding the padded version and the current time, and the
		// caller attaches it to the document.
		Element revision = doc.createElement("revision");
		Calendar now = Calendar.getInstance();
		Format formatter = new SimpleDateFormat( DATE_FORMAT, Locale.ENGLISH );
		revision.setAttribute( "version", version);
		String date = formatter.format( now.getTime() );
		revision.setAttribute( "date", date );
		return revision;
	}


	private void clean()
    {
		// if we're not supposed to clean, then just return
		if ( clean == false )
		{
			return;
		}
		
		// Only the directory for this name and version is removed, and zipAndCopyDirectories
		// creates it again.
		File compdir = new File( ComponentUtils.getRepositoryDirectory(repository, name, version) );
		
		// if the directory doesn't exist
		// no need to clean
		if ( compdir.exists() == false )
		{
			return;
		}
		
		// otherwise do a recursive delete
		if ( deleteDir(compdir) == false)
		{
			throw new BuildException( ComponentResourceBundle.getString("DeleteDirectoryFailed"));
		}
	}

    private String padVersionString( String ver ) 
    {
        if ( ver == null )
        {
            return null;
        }

        // if the length of the string array
        // is less than three add a ".0" to
        // the end of the string
        String [] verString = ver.split( "\\." );
        
        if ( verString.length < 3) 
        {
            for ( int i = verString.length; i < 3; ++i )
            {
                ver += ".0";
            }
        }
        
        return ver;
    }


	/**
	 * Entries are deleted depth-first; the first failure stops the walk and returns false, leaving
	 * the remaining entries in place.
	 */
	private boolean deleteDir(File dir)
	{
		if (dir.isDirectory())
		{
			String[] children = dir.list();
			for (int i=0; i<children.length; i++)
			{
				if ( !deleteDir(new File(dir, children[i])) )
				{
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}


	/**
	 * Receives the attributes of the nested manifest element and writes them straight into the
	 * outer task's fields that updateComponentXML uses.
	 */
	public class ManifestElement
	{
		public void setDescription( String description )
		{
			ZipAndUploadComponent.this.description = description;
		}
		
		public void setDisplayname( String displayname )
		{
			ZipAndUploadComponent.this.displayname = displayname;
		}
		
		public void setNotes( String notes )
		{
			ZipAndUploadComponent.this.notes = notes;
		}
	}

	/**
	 * Recurses through subdirectories, and a plain file passed as dir is tested against copyTime
	 * itself.
	 */
	private void getModifiedFiles( Vector modifiedFiles, File dir )
	{
		if ( dir.isDirectory())
		{
			File[] children = dir.listFiles();
			for (int i = 0; i < children.length; i++)
			{
				if ( children[i].isDirectory() )
				{
					getModifiedFiles( modifiedFiles, children[i]);
				}
				else if ( children[i].isFile() && children[i].lastModified() > copyTime )
				{
					modifiedFiles.add(children[i].getPath());
				}
			}
		}
		else if (dir.isFile() && dir.lastModified() > copyTime)
		{
			modifiedFiles.add(dir.getPath());
		}
	}

	private int getBuildNumber( File file )
	{
		try
		{
			FileReader f = new FileReader(file);
			BufferedReader b = new BufferedReader(f);
			// Only the first line is read, so the version line that setBuildNumber writes after
			// the number is ignored.
			int number = Integer.parseInt(b.readLine());
			b.close();
			f.close();
			return number;
		}
		catch (FileNotFoundException fnfe)
		{
			//swallow it
		}
		catch (IOException ioe)
		{
			//swallow it
		}
		// -1 marks a missing or unreadable file, and updateBuildNumber turns it into 0.
		return -1;
	}

	private void setBuildNumber( File file, Integer number, String versionNumber )
	{
		// The file is made read-only after writing, so the old copy is made writable and deleted
		// first to let the FileWriter recreate it.
		try
		{
			if ( file.exists() )
			{
				file.setWritable( true );
				file.delete();
			}
			
			FileWriter f = new FileWriter(file);
			f.write(number.toString());
			f.write("\n" + versionNumber);
			f.close();
			file.setReadOnly();
		}
		catch (IOException ioe)
		{
			throw new BuildException("Error occured when updating build number: " + ioe);
		}
	}

	private void updateBuildNumber()
	{
		File buildNumberFile = new File(ComponentUtils.getRepositoryDirectory(repository, name, version) + "/" + name + "-component.build.number");
		int currentBuildNumber = -1;
		
		if ( buildNumberFile.exists() )
		{
			currentBuildNumber = getBuildNumber(buildNumberFile);	
		}
		
		if (currentBuildNumber == -1)
		{
			currentBuildNumber = 0;
		}
		
		// A file holding 4 is rewritten as 5 followed by the version on the next line; a missing
		// file yields 1.
		setBuildNumber(buildNumberFile, ++currentBuildNumber, version);
	}

	private void zipAndCopyDirectories() throws IOException
	{
			File todir = new File(ComponentUtils.getRepositoryDirectory(repository, name, version));
			
			if ( todir.exists() == false)
			{
				todir.mkdirs();	
			}
			
			// check for debug output
			if ( uploadDebug)
			{
				zipAndCopy( debugDir, todir, DEBUG_SUFFIX, DEBUG_DIR );
			}

			// check for release output
			if (uploadRelease)
			{
				zipAndCopy( releaseDir, todir, RELEASE_SUFFIX, RELEASE_DIR );
			}

			// zip up the src directory as well
			if (uploadSource)
			{
				zipAndCopy( sourceDir, todir, SOURCE_SUFFIX, SOURCE_DIR );
			}
			
			// Taken after all copies finish, so updateRevisionXML lists only files whose
			// timestamps are later than this moment.
			copyTime = System.currentTimeMillis();
	}

	private boolean checkForNonEmptyDirectory( String dir )
	{
		File f = new File (dir);
		// A missing, non-directory or empty source makes zipAndCopy skip that upload kind without
		// any error.
		return (f.exists() && f.isDirectory() && f.listFiles().length > 0);
	}

	private void zipAndCopy( String sourceDirectory, File toDirectory, String suffix, String componentDirectory )
	{
		if ( checkForNonEmptyDirectory(sourceDirectory) )
		{
			File fromDir = new File ( sourceDirectory );

			// zip up the (compiled) component
			Zip z = new Zip();
			// The zip is built under a relative name, the component name plus the suffix, which
			// the FileSet below picks up from the current directory.
			File destFile = new File( name + suffix );
			// A zip left here by an earlier upload in this JVM would be taken as up to date.
			destFile.delete();
			// The local zip is also removed when the JVM exits, leaving only the copy in the
			// repository.
			destFile.deleteOnExit();
			z.setDestFile( destFile );

			// set the fromDir as the basedir for zip
			z.setBasedir( fromDir );
			z.setTaskName( getTaskName() );
			z.setProject( getProject() );
			z.execute();

			Copy c = new Copy();

			// set up the base location for the tf.componentdir
			c.setTodir(toDirectory);

			// setup for other ant runtime attributes
			c.setTaskName( getTaskName() );
			c.setProject( getProject() );
			// With overwrite false, Copy replaces a zip already in the repository only when the
			// new one is newer.
			c.setOverwrite( overwrite );
			// This second setTodir replaces the first, so the zip lands in the debug, release or
			// src subfolder of the version directory.
			c.setTodir(new File(toDirectory + File.separator + componentDirectory));

			// setup the fileset for the actual copy
			FileSet fs = new FileSet();
            fs.setDir(new File("."));
			fs.setIncludes(name + suffix);
			c.addFileset( fs );

			// execute the copy
			c.execute();
		}
	}
}
