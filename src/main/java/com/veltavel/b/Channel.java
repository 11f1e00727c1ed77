/*
 * Holds one channel from the channel list with its ordered play sources, and walks those sources
 * as a ring: nextSource remembers where a walk began, and resetRotation clears that mark before a
 * new walk.
 */
package com.veltavel.b;

import java.util.ArrayList;
import java.util.Locale;

public class Channel {
    public String name;
    public int chid;
    public String code;
    public ArrayList<PlaySource> playSources;
    public String errorMessage;
    public int selectedIndex = -1;
    public int currentIndex = -1; // current playing index
    private int rotationStart = -1;
	
	public String getLabel(){
		return String.format(Locale.getDefault(), "%03d   %s", chid, this.name);
	}
	
	public int getSourceId(int index){
	    if(index < 0 || index >= this.playSources.size())
	        return -1;
	    return this.playSources.get(index).srcId;
	}

    public void resetRotation() {
        rotationStart = -1;
    }

    public PlaySource nextSource() {
        if(rotationStart == -1) {
            rotationStart = currentIndex;
        }
        currentIndex++;
        if(currentIndex >= this.playSources.size()) {
            currentIndex = 0;
        }
        // Example: with three sources and currentIndex 0, calls return sources 1 and 2, then wrap
        // to 0 and return null.
        if(currentIndex == rotationStart) {
            return null;
        }
        return this.playSources.get(currentIndex);
    }
}
