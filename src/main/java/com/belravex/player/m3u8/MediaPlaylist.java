/*
 * Holds a media playlist: segments in insertion order, an optional target duration, a live flag
 * and the total of segment durations. The add methods keep totalDuration current, recalcDuration
 * rebuilds it from the list, and toString writes the playlist back as #EXTM3U text.
 */
package com.belravex.player.m3u8;

import java.util.ArrayList;

public class MediaPlaylist {


	public class Segment{
		
		public String url;
		public double duration;
		/**
		 * -1 marks a segment without a media-sequence number.
		 */
		public long sequence=-1;
		
		Segment(String u,double d){
			url=u;
			duration=d;
			sequence=-1;
		}
		Segment(String u,double d,long seq){
			url=u;
			duration=d;
			sequence=seq;
		}
	}
	
	public boolean live=false;
	/**
	 * -1 means no target duration was read, and toString then omits that tag.
	 */
	public int targetDuration=-1;				
	public double totalDuration;		
	public ArrayList<Segment> segments=null;

	MediaPlaylist() {
				
		segments=new ArrayList<Segment>();
		clear();
	}
	
	public void clear() {
		
		segments.clear();
		totalDuration=0;
		live=false;
		targetDuration=-1;	
	}

	public void addSegment(String url,double d) {

		Segment segment=new Segment(url,d);
		totalDuration+=d;
		segments.add(segment);	
	}
	
	public void addSegmentWithSequence(String url,double d,long seq) {

		Segment segment=new Segment(url,d,seq);
		totalDuration+=d;
		segments.add(segment);
	}
	
	public void recalcDuration() {
		totalDuration=0;
		int count=segments.size();
		for(int i=0;i<count;i++) {
			Segment segment=segments.get(i);
			totalDuration+=segment.duration;
		}
	}
	
	public String toString() {

		StringBuffer resultBuffer=new StringBuffer();		
		resultBuffer.append("#EXTM3U" + "\r\n");
		
		if (targetDuration != -1)
			resultBuffer.append("#EXT-X-TARGETDURATION:"+targetDuration + "\r\n");
		
		int count=segments.size();
		for(int i=0;i<count;i++) {
			
			Segment segment=segments.get(i);

			// A numbered segment gets its own EXT-X-MEDIA-SEQUENCE line right before its EXTINF
			// line.
			if(segment.sequence!=-1)
				resultBuffer.append("#EXT-X-MEDIA-SEQUENCE:"+segment.sequence+"\r\n");
			
			// Durations print in Double's string form, so 9 seconds appears as "#EXTINF:9.0,".
			resultBuffer.append("#EXTINF:"+segments.get(i).duration+","+"\r\n");
			resultBuffer.append(segment.url+"\r\n");
		}
		
		
		// Only a non-live playlist ends with EXT-X-ENDLIST, written with no trailing CRLF.
		if(live==false)
			resultBuffer.append("#EXT-X-ENDLIST");
		
		return resultBuffer.toString();			
	}
}
