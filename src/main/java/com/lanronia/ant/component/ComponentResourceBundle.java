/*
 * Loads the bundle once, when the class initialises, and looks every key up in it; a missing key
 * throws.
 */
package com.lanronia.ant.component;

import java.util.ResourceBundle;

/**
 * Reads the tasks' messages from messages.properties beside this class.
 */
public class ComponentResourceBundle
{
   private static final ResourceBundle BUNDLE =
      ResourceBundle.getBundle( "com.lanronia.ant.component.messages" );

   public static String getString( String key )
   { return BUNDLE.getString( key ); }
}
