/*
 * Turns SRT subtitle text into a list of SubtitleCue objects. parse first lets stripBom pick the
 * charset from a leading byte-order mark. It then reads lines and groups them into blocks split by
 * empty lines, and parseCue turns each block into a cue with millisecond times. Short or failing
 * blocks are skipped, and an empty result is returned as null.
 */
package com.belravex.subtitle;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

class SrtDecoder implements SubtitleParser
{
   private static  String TAG = "SrtDecoder";
   /**
    * Used when no byte-order mark is found; stripBom overwrites it, so stripBom must run before
    * the reader is built.
    */
   String charset = "GB18030";
	@Override
	public ArrayList<SubtitleCue> parse(InputStream inputStream)
	{
		ArrayList<SubtitleCue> cues= null;
		BufferedReader reader = null;
		if(inputStream!=null)
		{
			try {
				inputStream = stripBom(inputStream);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			InputStreamReader streamReader = null;
			try {
				streamReader = new InputStreamReader(inputStream,charset);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			Log.d(TAG,"encoding is "+streamReader.getEncoding());
			reader = new BufferedReader(streamReader);
			try
			{
				cues = new ArrayList<SubtitleCue>();
				String line =null;
				ArrayList<String> rawCue = new ArrayList<String>();
				while ( (line =reader.readLine())!=null)
				{
					if(line.equals(""))
					{
						/** deal cue; a malformed block is dropped alone **/
						try {
							SubtitleCue cue = parseCue(rawCue);
							if(cue!=null)
								cues.add(cue);
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
						// Consecutive empty lines give an empty block, which parseCue turns into
						// null.
						rawCue.clear();
					}	
					else
					{
						rawCue.add(line);
					}
				}
				/** deal the last cue when the file does not end with an empty line **/
				SubtitleCue lastCue = parseCue(rawCue);
				if(lastCue!=null)
					cues.add(lastCue);
			} 
			catch (Exception e)
			{
				// Also reached when the final block fails; the cues gathered so far are still
				// returned.
				e.printStackTrace();
			} finally
			{
				if(reader!=null)
				{
					try
					{
						reader.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
			if(cues.size()==0)
			{
				return null;
			}
			else
			{
				return cues;
			}
		}
		return null;
	}
	private SubtitleCue parseCue(ArrayList<String> rawCue)
	{
		// A block needs an index line, a timing line and at least one text line.
		if(rawCue.size()>=3)
		{
			SubtitleCue cue = new SubtitleCue();
			String line = rawCue.get(0);
			Log.d(TAG,"parseOne line  "+line);
			int index = Integer.parseInt(line);
			cue.setIndex(index);
			line=rawCue.get(1);
			// Times are read at fixed columns of HH:MM:SS,mmm --> HH:MM:SS,mmm, so 00:01:02,345
			// --> 00:01:05,000 gives a start of (1*60+2)*1000+345 = 62345 and an end of 65000.
			int startTime = (Integer.parseInt(line.substring(0, 2))*3600+Integer.parseInt(line.substring(3, 5))*60+Integer.parseInt(line.substring(6, 8)))*1000+Integer.parseInt(line.substring(9, 12));
			int endTime = (Integer.parseInt(line.substring(17, 19))*3600+Integer.parseInt(line.substring(20, 22))*60+Integer.parseInt(line.substring(23, 25)))*1000+Integer.parseInt(line.substring(26, 29));
			cue.setStartTime(startTime);
			cue.setEndTime(endTime);
			String text ="";
			// Lines from index 2 on are joined by newlines, with none trailing.
			int size = rawCue.size()-2;
			while(size>0)
			{
				text+=rawCue.get(rawCue.size()-size);
				if(size>1)
				text+="\n";
				size--;
			}
			cue.setText(text);
			return cue;
		}
		return null;
	}
	private InputStream stripBom(InputStream input) throws IOException {
	    PushbackInputStream pushbackStream = new PushbackInputStream(input);
	    // Only the first byte is tested; the rest of the UTF-8 or UTF-16 mark is read and dropped,
	    // and any other byte is pushed back so the reader still sees it.
	    int rawByte = pushbackStream.read();
	    switch (rawByte) {
	    case 0xEF:
	    	pushbackStream.read(); pushbackStream.read();
	    	this.charset = "UTF-8";
	    	break;
	    case 0xFF:
	    	pushbackStream.read();
	    	this.charset = "UTF-16LE";
	    	break;
	    case 0xFE:
	    	pushbackStream.read();
	    	this.charset = "UTF-16BE";
	    	break;
	    default:
	    	pushbackStream.unread(rawByte);
	    }
	    return pushbackStream;
	}
   
}
