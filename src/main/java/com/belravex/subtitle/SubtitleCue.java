/*
 * Holds one subtitle cue, with its sequence number, start and end times in milliseconds and its
 * text; it is filled through setters by SrtDecoder.parseCue.
 */
package com.belravex.subtitle;

 /** @Description 
  * <br/>字幕类
  * <br/>StartTime 				对应字幕显示开始时间 (单位：毫秒)
  * <br/>EndTime  				对应字幕显示结束时间 (单位：毫秒)
  * <br/>Text   					字幕文字内容  
  *
  */
class SubtitleCue {

	/**
	 * Set from the block's first line; nothing here reads it back.
	 */
	private int index = 0;
	private int startTime = 0;
	private int endTime = 0;
	private String text = null;

	public int getStartTime() 
	{
		return startTime;
	}
	public void setStartTime(int startTime)
	{
		this.startTime = startTime;
	}
	
	public int getEndTime()
	{
		return endTime;
	}
	public void setEndTime(int endTime)
	{
		this.endTime = endTime;
	}
	
	public String getText() 
	{
		return text;
	}
	public void setText(String text)
	{
		this.text = text;
	}
	@Override
	public String toString()
	{
		// Joins start, end and text with colons, for example 62345:65000:Hello.
		return startTime+":"+endTime+":"+text;
	}
	public void setIndex(int index)
	{
		this.index = index;		
	}
}
