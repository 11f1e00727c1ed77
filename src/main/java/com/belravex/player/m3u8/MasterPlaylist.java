/*
 * Holds a master playlist's variants, each a URL with its bandwidth, in the order they were added,
 * and writes them back as #EXTM3U text.
 */
package com.belravex.player.m3u8;

import java.util.ArrayList;

public class MasterPlaylist {

	 public class Variant{
		 public String url;
		 public int bandwidth;
		 Variant(String u,int b){
			 url = u;
			 bandwidth = b;
		 }
	 }

	public ArrayList<Variant> variants=null;

	MasterPlaylist() {
		variants = new ArrayList<Variant>();
		clear();
	}
	
	public void clear() {
		variants.clear();
	}
	
	public void addVariant(String u, int b) {

		variants.add(new Variant(u,b));
	}
	
	public String toString() {
		
		StringBuffer resultBuffer=new StringBuffer();
		
		resultBuffer.append("#EXTM3U"+"\r\n");

		int count = variants.size();;
		for (int i = 0; i < count; i++) {
			
			Variant variant = variants.get(i);
			// Every variant is written with PROGRAM-ID=1 and a trailing comma whatever the source
			// held; lines end with CRLF.
			resultBuffer.append("#EXT-X-STREAM-INF:PROGRAM-ID=1,"+"BANDWIDTH="+variant.bandwidth+","+"\r\n");
			resultBuffer.append(variant.url+"\r\n");
		}
		return resultBuffer.toString();
	}
}
