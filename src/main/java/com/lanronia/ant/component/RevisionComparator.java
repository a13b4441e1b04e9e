/*
 * Orders RevisionData by date, oldest first, and breaks ties between equal dates by comparing
 * versions with VersionComparator.
 */
package com.lanronia.ant.component;

import java.util.Comparator;

public class RevisionComparator implements Comparator
{

   public int compare( Object rev1, Object rev2 )
   {
      RevisionData revData1 = (RevisionData)rev1;
      RevisionData revData2 = (RevisionData)rev2;
      
      if ( revData1.getDate().compareTo( revData2.getDate() ) != 0)
         { return( revData1.getDate().compareTo( revData2.getDate() ) ); }
      
      return ( new VersionComparator().compare( revData1.getVersion(), revData2.getVersion() ) );
   }

}
