/*
 * Ant task that sets onMatchProperty to onMatchValue when the local host's address, as text,
 * starts with matchPattern; otherwise it sets nothing.
 */
package com.lanronia.ant.component;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class IPMatcher extends Task
{
   private String matchPattern;
   private String onMatchProperty;
   private String onMatchValue;
   
   public void setMatchPattern( String matchPattern )
   { this.matchPattern = matchPattern; }
   
   public void setOnMatchProperty( String onMatchProperty )
   { this.onMatchProperty = onMatchProperty; }
   
   public void setOnMatchValue( String onMatchValue )
   { this.onMatchValue = onMatchValue; }
   
   public void execute() throws BuildException
   {
	  try
      {
		  InetAddress localhost = InetAddress.getLocalHost();
		  String ip = localhost.getHostAddress();
		  
		  if ( ip.startsWith( matchPattern ) )
		  {  getProject().setProperty( onMatchProperty, onMatchValue ); }
      }
	  catch ( UnknownHostException e )
	  {
		  throw new BuildException( "Unable to determine IP address ", e );
	  }
   }
}
