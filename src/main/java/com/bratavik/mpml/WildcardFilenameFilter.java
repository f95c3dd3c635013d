/*
 * Accepts a file name when each piece of the pattern between '*' characters occurs in it, in
 * pattern order, each found after the end of the previous one; the directory argument is ignored.
 */
package com.bratavik.mpml;

import java.io.File;
import java.io.FilenameFilter;
import java.util.StringTokenizer;

public class WildcardFilenameFilter implements FilenameFilter{
	protected String prefix = ""; // no support yet for wildcards in path
	protected String suffix = "";
	protected String[] tokens;
	public WildcardFilenameFilter(String pattern){
	    StringTokenizer st = new StringTokenizer(pattern, "*");
	    tokens = new String[st.countTokens()];
	    for(int i = 0; st.hasMoreTokens(); i++)
	    {
	      tokens[i] = st.nextToken();
	    }
	}

	public boolean accept(File dir, String name) {
		int idx = 0;
	    for(int i = 0; i < tokens.length; i++)
	    {
	      // For "*.txt" the one token is ".txt", so "a.txt" passes with idx moving 0 to 1 to 5; a
	      // pattern of only '*' has no tokens and accepts any name.
	      idx = name.indexOf(tokens[i], idx); // can use startsWith, but this allows * wildcard at start
	      if (idx < 0){
	        return false;
	      }
	      idx += tokens[i].length();
	    }
	    return true;
	}

}
