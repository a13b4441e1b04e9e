/*
 * Runs ipmatcher against this machine's own address, so the outcome depends on the host the tests
 * run on.
 */
package com.lanronia.ant.component;

import static com.lanronia.ant.component.AntBuild.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IPMatcherTest
{
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private Project match( String pattern )
   {
      return run( folder.getRoot(), "<ipmatcher matchPattern='" + pattern
                                    + "' onMatchProperty='site' onMatchValue='here'/>" );
   }

   @Test
   public void setsThePropertyWhenThisMachinesAddressStartsWithThePattern() throws Exception
   {
      String address = InetAddress.getLocalHost().getHostAddress();
      // Dropping the last character leaves a proper prefix of the address, which shows the match
      // is a prefix test and not equality.
      assertEquals( "here", match( address.substring( 0, address.length() - 1 ) ).getProperty( "site" ) );
   }

   @Test
   public void leavesThePropertyUnsetOtherwise()
   { assertNull( match( "no-address" ).getProperty( "site" ) ); }
}
