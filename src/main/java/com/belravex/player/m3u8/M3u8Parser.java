/*
 * Turns HLS playlist text into either a MasterPlaylist of variant URLs and bandwidths or a
 * MediaPlaylist of segment URLs and durations, and toString writes whichever was detected back
 * out. parse reads line by line, pulls numbers from tags with NumberParser and resolves relative
 * URIs against the playlist's path. parse does not clear the two playlist objects, so repeated
 * calls on one parser add to earlier results.
 */
package com.belravex.player.m3u8;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

//master playlist:
//#EXTM3U
//#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=258056

//media playlist:
//#EXTM3U
//#EXT-X-TARGETDURATION:10
//#EXTINF:9.00,
//#EXT-X-ENDLIST

public class M3u8Parser {
	/**
	 * -1 until a tag decides it: 1 after EXT-X-STREAM-INF, 2 after EXTINF; the last such tag read
	 * wins.
	 */
	public int playlistType=-1;
	public MasterPlaylist masterPlaylist=null;
	public MediaPlaylist mediaPlaylist=null;
	private StringBuffer buffer=new StringBuffer();
	
	public M3u8Parser() {
		playlistType=-1;
		masterPlaylist=new MasterPlaylist();
		mediaPlaylist=new MediaPlaylist();
	}
	
	
	/*
	#EXTM3U
	#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=258056
	*/
	
	public int parse(String content,String path) throws IOException
	{
		Log.i("M3u8Info", "ParserString =======>");
		if(content.startsWith("#EXTM3U")) {
			buffer.delete(0, buffer.length());
			
			StringReader stringReader = new StringReader(content);
			BufferedReader br = new BufferedReader(stringReader);
			
			String line = br.readLine();
			// Live until an EXT-X-ENDLIST line is read.
			mediaPlaylist.live=true;
			playlistType = -1;
			long sequence = -1;
			
			while (line != null) {
				
				Log.i("M3u8Info", " =======>tmp:" + line);
				
				if (line.startsWith("#EXT-X-TARGETDURATION")) {
					
					int index=line.indexOf("#EXT-X-TARGETDURATION");
					String duration=line.substring(index);
					
					// "#EXT-X-TARGETDURATION:10" has no digits before the colon, so this gives 10.
					int iDuration=NumberParser.parseLeadingInt(duration);
					mediaPlaylist.targetDuration=iDuration;
				} 
				else if (line.startsWith("#EXT-X-STREAM-INF")) {
					
					playlistType = 1; //master list
					
					// Starting at BANDWIDTH= skips the 1 in PROGRAM-ID=1, so
					// "PROGRAM-ID=1,BANDWIDTH=258056" gives 258056.
					int index=line.indexOf("BANDWIDTH=");
					String bandwidth=line.substring(index);
					int iBandwidth=NumberParser.parseLeadingInt(bandwidth);
					
					buffer.append(line);
					
					// The next line is consumed as the URI; if it is blank or a tag, no variant is
					// added and it is not parsed as a tag.
					line = br.readLine();
					
					if (line != null && !line.equals("") && !line.startsWith("#")) {
						
						if (!line.startsWith("http://") && !line.startsWith("https://")) 
						{
							
							// For a playlist path ending in /a/b/index.m3u8, "/x/1.ts" keeps only
							// the scheme and host in front of it, while "1.ts" is appended after
							// /a/b/.
							if (line.startsWith("/")){
								
								int startIndex = path.indexOf("://") + 3;
								int endIndex=path.indexOf("/", startIndex);
								String base = path.substring(0, endIndex);
								line = base+line;
							}
							else{
								
								String base =path.substring(0,path.lastIndexOf("/")+1);
								line = base+line;
							}
						}
						masterPlaylist.addVariant(line, iBandwidth);
					}
				} 
				else if (line.startsWith("#EXTINF:")) {
					
					playlistType = 2; //media list;
					
					
					String[] segment = line.split(":");	
					
					if(segment.length>1){
						
						// "#EXTINF:9.00," yields "9.00," after the split, parsed as 9.0 seconds.
						double duration=NumberParser.parseLeadingDouble(segment[1]);
						buffer.append(line);
						
						line = br.readLine();
						
						if (line != null && !line.equals("") && !line.startsWith("#")) {
							
							if (!line.startsWith("http://") && !line.startsWith("https://")) {
								
								if (line.startsWith("/")){
									
									int startIndex = path.indexOf("://") + 3;
									int endIndex=path.indexOf("/", startIndex);
									String base = path.substring(0, endIndex);
									line = base+line;
								}
								else{
									
									String base =path.substring(0,path.lastIndexOf("/")+1);
									line = base+line;
								}
							}
							
							// After "#EXT-X-MEDIA-SEQUENCE:5" the following segments are numbered
							// 5, 6, 7 and so on.
							if (sequence != -1) {
								mediaPlaylist.addSegmentWithSequence(line, duration, sequence);
								sequence++;
							} else {
								mediaPlaylist.addSegment(line, duration);
							}
						}
						else {
							
							Log.i("M3u8Info", "============ get err : " + line);
						}
					}
				}
				else if(line.indexOf("#EXT-X-ENDLIST")!=-1)
					mediaPlaylist.live=false;
				else if (line.indexOf("#EXT-X-MEDIA-SEQUENCE:") != -1) {
					
					// With nothing after the colon numbering starts at 0; a value without digits
					// gives -1, leaving segments unnumbered.
					sequence = 0;
					String[] seq = line.split(":");
					if (seq.length > 1) {
						try {
							sequence = NumberParser.parseLeadingLong(seq[1]);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
				
				// line is null when the tag was the last line.
				if (line != null)
					buffer.append(line+"\r\n");
				
				line = br.readLine();
			}
		}
		
		Log.i("M3u8Info", "ParserString end=======>");
		
		int count;
		
		// Returns the variant or segment count for the detected type, or 0 while playlistType is
		// -1.
		if(playlistType == 1){
			count = masterPlaylist.variants.size();
		}
		else if(playlistType == 2){
			mediaPlaylist.recalcDuration();
			count = mediaPlaylist.segments.size();
		}
		else{
			count = 0;
		}
		
		return count;
	}
	
	@Override  
	public String  toString() {
		String resultString = "";
		if(playlistType == 1){
			resultString = masterPlaylist.toString();
		}
		else if(playlistType == 2){
			if(!mediaPlaylist.live){
				resultString = mediaPlaylist.toString();
			}
			else{
				resultString = mediaPlaylist.toString();
			}
		}
		
		return resultString;
	}
}
