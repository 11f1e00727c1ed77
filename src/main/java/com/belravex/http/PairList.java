/*
 * A Vector of NameValuePair entries with lookup by name. getPair casts each element, so any other
 * element type in the list fails at that cast.
 */
package com.belravex.http;

import java.util.Vector;

public class PairList extends Vector
{
    public NameValuePair getPair(int n) {
        return (NameValuePair)this.get(n);
    }
    
    /**
     * A linear scan that returns the first pair whose name matches exactly (case-sensitive
     * compareTo). A null name or no match gives null.
     */
    public NameValuePair findPair(String name) {
        if (name != null) {
            for (int cnt = this.size(), i = 0; i < cnt; ++i) {
        		NameValuePair candidate = this.getPair(i);
            	if (name.compareTo(candidate.getName()) == 0) {
                	return candidate;
                }
            }
        }
        return null;
    }
    
    /**
     * A missing name yields "" rather than null, so callers cannot tell an absent pair from an
     * empty value.
     */
    public String getValue(String name) {
        NameValuePair pair = this.findPair(name);
        if (pair == null) {
        	return "";
        }        
        return pair.getValue();
    }
}
