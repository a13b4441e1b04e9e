/*
 * Orders dotted version strings numerically by their first three parts so that, for example,
 * "1.10" sorts after "1.9".
 */
package com.lanronia.ant.component;

import java.util.Comparator;

public class VersionComparator implements Comparator {
	
	public VersionComparator() {
		super();
	}
    
    /**
     * Compares major, then minor, then the third part as integers; absent parts count as 0 and
     * parts beyond the third are ignored. Example: "1.10" versus "1.9.5" has equal majors, minor
     * 10 > 9, so the result is 1. A non-numeric part makes parseInt throw NumberFormatException.
     */
    public int compare(Object obj1, Object obj2){
        
        int result = 0;
        
        String v1 = (String)obj1;
        String v2 = (String)obj2;
        
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        
        int major1 = Integer.parseInt(parts1[0]);
        int major2 = Integer.parseInt(parts2[0]);
        
        int minor1 = 0;
        int minor2 = 0;
        
        int piece1 = 0;
        int piece2 = 0;
        
        if(parts1.length > 1)
            minor1 = Integer.parseInt(parts1[1]);
        if(parts2.length > 1)
            minor2 = Integer.parseInt(parts2[1]);
        
        if(parts1.length > 2)
            piece1 = Integer.parseInt(parts1[2]);
        if(parts2.length > 2)
            piece2 = Integer.parseInt(parts2[2]);
        
        
        if(major1 > major2){
            result = 1;
        }else if(major1 == major2){
            if(minor1 > minor2){
                result = 1;
            }else if(minor1 == minor2){
                if(piece1 > piece2){
                    result = 1;
                }else if(piece1 == piece2){
                    result = 0;
                }else{
                    result = -1;
                }
            }else{
                result = -1;
            }
        }else{
            result = -1;
        }
        return result;
    }
}
