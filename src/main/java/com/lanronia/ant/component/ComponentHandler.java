/*
 * Collects SAX events into a version list and two text buffers. startElement chooses the buffer
 * that characters appends to, and endElement clears that choice, so text is kept only from the
 * start of name or displayname until the next element end.
 */
package com.lanronia.ant.component;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads component.xml: the value of each version element in document order, and the text of
 * name and displayname.
 */
public class ComponentHandler extends DefaultHandler
{
   /**
    * Raw list of each version element's value attribute, in parse order; an element without that
    * attribute adds null.
    */
   private List versions = new ArrayList();
   private StringBuffer name;
   private StringBuffer displayName;
   /**
    * The buffer now receiving character data, or null when no name or displayname element is open.
    */
   private StringBuffer text;

   public void startElement( String uri, String localName, String qName, Attributes attributes )
   {
      if ( "version".equals( qName ) )
      { versions.add( attributes.getValue( "value" ) ); }
      else if ( "name".equals( qName ) )
      { text = name = new StringBuffer(); }
      else if ( "displayname".equals( qName ) )
      { text = displayName = new StringBuffer(); }
   }

   public void endElement( String uri, String localName, String qName )
   { text = null; }

   public void characters( char[] ch, int start, int length )
   {
      if ( text != null )
      { text.append( ch, start, length ); }
   }

   public List getVersions()
   { return versions; }

   public String getName()
   { return name == null ? null : name.toString(); }

   public String getDisplayName()
   { return displayName == null ? null : displayName.toString(); }
}
