/*
 * SAX handler that turns revision.xml into RevisionData entries, one per revision element, each
 * with the file elements that follow it. A revision is stored only when the next revision starts
 * or when getFileList is called, so getFileList must run after parsing. getFileList sorts the
 * revisions by date and gathers the files changed since a given date for one version.
 */
package com.lanronia.ant.component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RevisionHandler extends DefaultHandler
{
   private static final Comparator REVISION_COMPARATOR = new RevisionComparator();
   private static final Comparator VERSION_COMPARATOR = new VersionComparator();
   
   private RevisionData currentRevision = null;
   private ArrayList revisions = new ArrayList();
   
   public RevisionHandler() {}
   
   public void startElement( String uri, String localName, String name, Attributes attributes )
         throws SAXException
   {
      if ( "revision".equals( name ) )
      { 
         // Storing the previous revision here keeps each file attached to the revision element
         // before it.
         if ( currentRevision != null )
         {
            revisions.add( currentRevision );
            currentRevision = null;
         }
         
         // RevisionData throws IllegalArgumentException for a date not in its format, which ends
         // the parse.
         currentRevision = new RevisionData( attributes.getValue( "version" ), 
                                             attributes.getValue( "date" ) );
      }
      else if ( "file".equals( name ) )
      { currentRevision.addFile( attributes.getValue( "filename" ) ); }
   }
    
   public List getFileList( Date compiledDate, String version )
   {
      // Stores the last revision, which no later revision element has stored.
      if ( currentRevision != null )
      {
         revisions.add( currentRevision );
         currentRevision = null;
      }
      
      Collections.sort( revisions, REVISION_COMPARATOR );
      // If there are no revisions, or compiledDate is at or after the newest one, nothing has
      // changed and an empty list is returned.
      if ( revisions.isEmpty() ||
           compiledDate.compareTo( ((RevisionData)revisions.get( revisions.size() - 1 )).getDate() ) >= 0 )
      { return new Vector(); }
       
      Vector fileList = new Vector();
      Iterator iterator = revisions.iterator();
      RevisionData next;
      
      while ( iterator.hasNext() )
      {
         next = (RevisionData)iterator.next();
         
         // Example: with compiledDate on day 5 and revisions of version 1.1 on days 3, 5 and 7,
         // the revisions on days 5 and 7 add their files, and each file is listed once.
         if ( compiledDate.compareTo( next.getDate() ) <= 0 &&
              VERSION_COMPARATOR.compare( next.getVersion(), version ) == 0 )
         {
            Iterator nextFiles = next.getFileList().iterator();
            while ( nextFiles.hasNext() )
            { 
               String file = (String)nextFiles.next();
               if ( !fileList.contains( file ) )
               { fileList.add( file ); }
            }
         }
      }
      return fileList;
   }
}
