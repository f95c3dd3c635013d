/*
 * Accepts a file name when the substrings between '*' characters in the pattern all appear in it
 * in order, each search starting after the previous match ends.
 */
package com.bratavik.util;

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
	      // With pattern "a*b", "xayb" passes since "a" is found at 1 and "b" at 3; with zero
	      // tokens, from "" or "*", the loop is skipped and every name is accepted.
	      idx = name.indexOf(tokens[i], idx); // can use startsWith, but this allows * wildcard at start
	      if (idx < 0){
	        return false;
	      }
	      idx += tokens[i].length();
	    }
	    return true;
	}

}
