/*
 * Plain holder for one entry; LookBackManager reads displayTime, id and description.
 */
package com.veltavel.lookback;

public class ProgramItem {
	public String displayTime;
	public String id;
	public String startTime;
	public String title;
	public String description;
	public String playback;
}
