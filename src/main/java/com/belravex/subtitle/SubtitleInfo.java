/*
 * Carries a subtitle path and the offset subtracted from player time.
 */
package com.belravex.subtitle;

/** 
 * 	字幕的路径及时间偏移
 **/
public class SubtitleInfo 
{
	public String path;
	public int offset;
}
