/*
 * Persists player settings and the last played channel in a private SharedPreferences file through
 * one shared instance. savePlayRecord and loadPlayRecord round-trip a LastPlayRecord by tag id,
 * channel code and source id. The getters fall back to defaults for keys that were never written.
 */
package com.veltavel.c;

import android.content.Context;
import android.content.SharedPreferences;

import com.veltavel.b.LastPlayRecord;

public class LivePrefs {

    Context context;
    SharedPreferences prefs;
	private static LivePrefs instance;
	
	/**
	 * The Context passed to the first getInstance call is kept for the life of the instance;
	 * contexts passed later are ignored.
	 */
	private LivePrefs(Context context) {
        prefs = context.getSharedPreferences("LivePrefsFile", Context.MODE_PRIVATE);
        this.context = context;
	}
	
	public synchronized static LivePrefs getInstance(Context context){
		if(instance == null){
			instance = new LivePrefs(context);
		}
		return instance;
	}
	
	public void setPlayScale(int scale){
        // commit writes synchronously, so each setter blocks until the value is stored.
        prefs.edit().putInt("playscale", scale).commit();
    }
	
	public void savePlayRecord(LastPlayRecord record){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("playTagId", record.tagId);
        editor.putString("playChCode", record.channelCode);
        editor.putInt("playSrcId", record.sourceId);
        editor.commit();
	}
	
	public LastPlayRecord loadPlayRecord(){
        // The defaults, -1 for the ids and an empty code, are what a caller gets before any record
        // was saved.
        int tagId = prefs.getInt("playTagId", -1);
        String chCode = prefs.getString("playChCode", "");
        int srcId = prefs.getInt("playSrcId", -1);
        return new LastPlayRecord(tagId, chCode, srcId);
	}

    public void setPlayerScreen(int screen) {
        prefs.edit().putInt("playerScreen", screen).commit();
    }

    public int getPlayerScreen() {
        if(prefs.contains("playerScreen")) {
            return prefs.getInt("playerScreen", 1);
        } else {
            return 1;
        }
    }

    public void setPlayerType(int type) {
        prefs.edit().putInt("playerType", type).commit();
    }

    public int getPlayerType() {
        if(prefs.contains("playerType")) {
            return prefs.getInt("playerType", 0);
        } else {
            return 0;
        }
    }
}
