package com.lanronia.ant.component;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class RevisionData
{
   private static final String DATE_FORMAT = "EEEE MMM d yyyy HH:mm:ss z";

   private String version;
   private Date date;
   private Vector fileList;
   
   /**
    * A date that does not fit DATE_FORMAT, in English, throws IllegalArgumentException. Files keep
    * the order in which they were first added, without duplicates.
    */
   public RevisionData( String version, String date )
   {
      SimpleDateFormat format = new SimpleDateFormat( DATE_FORMAT, Locale.ENGLISH );
      this.version = version;
      fileList = new Vector();
      
      try
      { this.date = format.parse( date ); }
      catch ( ParseException e )
      { throw new IllegalArgumentException( e.getMessage(), e ); }
   }
   
   public void addFile( String file )
   {
      if ( !fileList.contains( file ) )
      { fileList.add( file ); }
   }
   
   public Vector getFileList()
   { return fileList; }
   
   public Date getDate()
   { return date; }
   
   public String getVersion()
   { return version; }
}
