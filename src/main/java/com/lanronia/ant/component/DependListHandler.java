/*
 * Turns every dependency element into an id and version pair in document order, and ignores all
 * other elements and text. Callers read the list after the parse has ended.
 */
package com.lanronia.ant.component;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads depends.xml, for example
 * <depends><dependency id="lib" version="1\.0\..*"/></depends>, where version is a pattern for
 * GetComponentVersion.setVersionPattern.
 */
public class DependListHandler extends DefaultHandler
{
   /**
    * A missing id or version attribute is stored as null, and a repeated id is kept as a separate
    * entry.
    */
   private List<DependencyIdVersionPair> dependencies = new ArrayList<DependencyIdVersionPair>();

   public void startElement( String uri, String localName, String qName, Attributes attributes )
   {
      if ( "dependency".equals( qName ) )
      {
         dependencies.add( new DependencyIdVersionPair( attributes.getValue( "id" ),
                                                        attributes.getValue( "version" ) ) );
      }
   }

   public List<DependencyIdVersionPair> getDependencies()
   { return dependencies; }
}
