/*
 * Loads subtitle cues on a background thread and shows them in step with a media player's clock on
 * a second, long-lived thread. The constructor starts the render thread. loadSubtitle or
 * loadFromPath start a decode thread that opens a file or URL, picks a parser by extension, stores
 * the cues in the shared field and notifies the shared lock. The render thread waits on that lock
 * while paused or without cues. Otherwise it finds the cue for the current player time, sleeps
 * until it starts, passes its text to the listener, sleeps until it ends and clears the text.
 */
package com.belravex.subtitle;

import android.util.Log;

import com.belravex.player.core.MediaPlayerInterface;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class SubtitleController
{
   private static int SLEEP_PERIOD = 100;
   private static String TAG = "ExtSubtitle";
   private String extension = null;
   /**
    * Shared monitor: the render thread waits on it, and resume, release and a successful decode
    * notify it.
    */
   private Object lock = new Object();
   private ArrayList<SubtitleCue> cues = null;
   /**
    * Cursor into cues kept between findCue calls, so lookups for steadily advancing time take few
    * steps.
    */
   private int cueIndex = 0;
   private RenderThread renderThread = null;
   String subtitlePath = null;
   /**
    * Subtracted from player.getTime() before every cue lookup.
    */
   long timeOffset =0;
   MediaPlayerInterface player=null;
   private TextListener listener = null;

   public SubtitleController(MediaPlayerInterface player,TextListener listener)
   {
	   this.player = player;
	   this.listener = listener;
	   renderThread = new RenderThread();
	   renderThread.start();
   }
   public void pause(){
	   if(renderThread!=null)
		   renderThread.setPaused(true);
   }
   public void resume(){
	   if(renderThread!=null)
		   renderThread.setPaused(false);
   }
   public void release(){
	   if(renderThread!=null){
		   // The thread ends only after its current sleep or wait returns; requestStop notifies
		   // the lock so a waiting thread wakes.
		   renderThread.requestStop();
		   renderThread=null;
	   }
		if(cues!=null)cues=null;
   }
   
   
   public void loadSubtitle(SubtitleInfo sub)
   {
	   if(sub==null)
	   {
		   cues = null;
		   return;
	   }
	   subtitlePath = sub.path;
	   timeOffset = sub.offset;
	   // Old cues are dropped first, so the render thread waits until the new file is decoded;
	   // loadFromPath keeps them until its own decode finishes.
	   cues = null;
	   new DecodeThread().start();
   }
   public void loadFromPath(String path,long offset){
	   subtitlePath = path;
	   timeOffset = offset;
	   new DecodeThread().start();
   }
   public void setTimeOffset(long offset){
	   this.timeOffset = offset;
   }
   private class RenderThread extends Thread
   {
      private volatile boolean stopped = false;
      private volatile boolean paused = false;
      private volatile boolean seeked = false;
      /**
       * masterTime is player time minus the offset, adjusted below; slaveTime is this thread's
       * running estimate, moved forward by each sleep so the player clock can be checked against
       * it.
       */
      private long masterTime = 0;
      private long slaveTime = 0;
      
      public  void requestStop() {
    	    this.stopped = true;
    	    synchronized (lock) {
    	    	lock.notify();
    	    }
   		}
      
      public  void setPaused(boolean pause) {
          if(paused != pause){
        	  // Any change, pause or resume, marks seeked so the drawing step re-reads the player
        	  // time.
        	  seeked = true;
        	  paused = pause;
        	  if(!paused){
	   			// Of the two only a resume notifies; this wakes the render thread parked in lock.wait.
	   			synchronized (lock) {
		   			lock.notify();	
	   			}
        	  }
          }
      }
      
	@Override
	public void run()
	{
		Log.d(TAG,"render start");      
		for (;!stopped;)
		{
			if(!paused&&cues!=null)
			{
				masterTime = player.getTime()-timeOffset;
				// A player clock slightly behind the estimate is ignored so time does not step
				// back; one far behind is accepted with 500 added. For example, player 10000 with
				// estimate 10600 gives 10600, and with estimate 12000 it gives 10500.
				if(masterTime>0&&masterTime<slaveTime)
				{
					if(masterTime+1000>slaveTime)
					{
						masterTime = slaveTime;
					}else{
						masterTime+=500;
						slaveTime = masterTime;
					}
				}
				Log.d(TAG,"111 timeMaster is "+masterTime+" timeSlaver is "+slaveTime);
				if (masterTime>0)
				{
					SubtitleCue cue = null;
					try{
						cue = findCue(masterTime);//find the matched cue from the cues list
					}catch(NullPointerException e)
					{
						// findCue throws when cues became null after the check above, for instance
						// through loadSubtitle; the next pass sees null and waits.
						continue;
					}
					if (masterTime<cue.getStartTime())
					{
						long sleepTime =   cue.getStartTime()-masterTime;//找到cue表示可能有字幕要显示，计算时间(timeCode-time)
						Log.d(TAG,"sleepTime is " + sleepTime );
						//如果等待时间大于 200ms，则只 sleep 200ms 后重新检测，避免长时间误占用。
						if(sleepTime>200)
						{
							try
							{
								Thread.sleep(200);
								masterTime+=200;
								slaveTime = masterTime;
								continue;
							} catch (InterruptedException e)
							{
								e.printStackTrace();
								continue;
							}
						}
						else
						{
							try
							{
								Thread.sleep(sleepTime);
								masterTime+=sleepTime;
								slaveTime = masterTime;
						     } catch (InterruptedException e)
							 {
								e.printStackTrace();
							}
						}
						
					}
					Log.d(TAG,"222 timeMaster is "+masterTime+" timeSlaver is "+slaveTime);
					// A remainder under 500 ms is slept through without drawing: with an end of
					// 65000 and a time of 64700, the 300 ms pass and the loop restarts.
					long draw_duration = cue.getEndTime() - masterTime;
					Log.d(TAG,"draw text duration=" + draw_duration);
					if(draw_duration<500)
			        {
						if(draw_duration>0){
				        	try {
				        		Thread.sleep(draw_duration);
					        	masterTime+=draw_duration;
								slaveTime = masterTime;
				        	} 
				        	catch (InterruptedException e) {
								e.printStackTrace();
							}
			        	}else{
			        		// Past the last cue: the player clock is looked at again after a period.
			        		try {
			        			Thread.sleep(SLEEP_PERIOD);
			        		} catch (InterruptedException e) {
			        			e.printStackTrace();
			        		}
			        	}
			        	continue;
			        }
					Log.d(TAG,"draw text "+cue.getText());
					/** End detect interval strategy  **/
					listener.showText(cue.getText());
	        		try {
	        			Thread.sleep(draw_duration);
	        			masterTime+=draw_duration;
	        			slaveTime = masterTime;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	        		/** Re-sync with the player time after a pause or resume **/
	        		if(seeked){
	        			seeked = false;
	        			// Re-reads the player clock, keeping the estimate when the lag is under
	        			// 1000 ms and otherwise jumping 800 ahead, then sleeps out the remainder
	        			// capped at 5000 ms. It stops once the remainder is at most 200 or at
	        			// least 5000, or once the clock is not positive. For example, player 22000
	        			// with estimate 20500 gives 22800.
	        			while(true){
	        				masterTime = player.getTime()-timeOffset;
	        				if(masterTime>0){
	        					if(masterTime+1000>slaveTime&&masterTime<slaveTime){
	        						masterTime = slaveTime;
	        					}
	        					else{
	        						masterTime+=800;
	        						slaveTime = masterTime;
	        					}
	        				}else{
	        					break;
	        				}
	        				 draw_duration = cue.getEndTime() - masterTime;
	        				 if(draw_duration>500){
	        					 if(draw_duration>5000){
	        						 draw_duration = 5000;
	        					 }
	        					 try {
	  				        		Thread.sleep(draw_duration);
	  					        	masterTime+=draw_duration;
	  					        	slaveTime = masterTime;
	  				        	 } catch (InterruptedException e) {
	  								e.printStackTrace();
	  							}
	        				 }
	        				 if(draw_duration<=200||draw_duration>=5000){
	 			        		break;
	 			        	 }
	        			} 
	        		}
	        		Log.d(TAG,"clear text ");
                    // Clears the shown text once the cue's span is over.
                    listener.showText(null);
					continue;
				}
				else
				{
					/** Time is not ready **/
					try {
						Thread.sleep(SLEEP_PERIOD);
						// Player time minus the offset is not yet positive; the estimate moves
						// forward by the period slept.
						slaveTime = masterTime+SLEEP_PERIOD;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
			}
			else
			{	
				Log.d(TAG,"RenderThread is paused or itemList is null");
   			   
				synchronized (lock)
				{
					try
					{
						// Woken by resume, by a finished decode or by release; what came before
						// this lock was taken is seen here.
						if (!stopped && (paused || cues == null))
							lock.wait();
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}	
			}
		}
		Log.d(TAG,"render finished");   
	}
 }
   
   private class DecodeThread extends Thread
   {
	   @Override
		public void run()
		{
			Log.d(TAG,"decode start");
			InputStream inputStream = null;
			// Without a dot, lastIndexOf gives -1 and the whole path becomes the extension, which
			// then matches no parser.
			int index=subtitlePath.lastIndexOf(".");
			extension = subtitlePath.substring(index+1, subtitlePath.length());
			Log.d(TAG,"the extention is "+extension);
			// https is tested first, since every https path also starts with http.
			if (subtitlePath.startsWith("https")) {
				Log.d(TAG,"get stream from https");
				try {
					URL url = new URL(subtitlePath);
					HttpsURLConnection conn = (HttpsURLConnection) url
							.openConnection();
					// Limits only the connecting step to 6000 ms.
					conn.setConnectTimeout(6000);
					inputStream = conn.getInputStream();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (subtitlePath.startsWith("http")) {
				Log.d(TAG,"get stream from http");
				try {
					URL url = new URL(subtitlePath);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(6000);
					inputStream = conn.getInputStream();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				Log.d(TAG,"get stream from file");
				try {
					inputStream = new FileInputStream(subtitlePath);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			if(inputStream!=null &&extension!=null)
			{
				SubtitleParser  parser= null;
				if(extension.equalsIgnoreCase("srt"))
				{
					parser = new SrtDecoder();
				}
				if(extension.equalsIgnoreCase("ass"))
				{
					parser = new AssSubtitleDecoder();
				}
				// Cues are published from this thread and read by the render thread. Another
				// extension has no parser and counts as a failed decode.
				cues = parser != null ? parser.parse(inputStream) : null;
				Log.d(TAG,"decode finished");
				// Only success notifies; on failure the field has still been set to null, dropping
				// any earlier cues.
				if(cues !=null)
				{
					synchronized (lock)
					{
						lock.notify();
					}
				}else{
					if(subtitlePath!=null){
						Log.e(TAG, "decode failed on "+subtitlePath);
					}
				}
					
			}else{
				Log.d(TAG,"DecodeThread inputStream is null");
			}
						
		}
   }
   /**
    * Returns the cue that contains time or, failing that, the next one to start, searching
    * backward or forward from cueIndex and leaving the cursor on the result. Past the last cue it
    * returns the last cue, whose end lies before time. A null cues list makes the size check throw
    * NullPointerException.
    */
   private SubtitleCue findCue(long time) throws NullPointerException
   {
	   try{
	    // a list loaded since may be shorter than the index
	    if(cueIndex>=cues.size())cueIndex=0;
	    SubtitleCue cue= cues.get(cueIndex);
	    if(cue.getStartTime()>time)
	    {
	    	while(cueIndex>0){
	    		  cueIndex--;
	    		  cue= cues.get(cueIndex);
	    		  if(cue.getStartTime()<=time&&time <=cue.getEndTime()){
	    			  return cue;
	    		  }else if(time>=cue.getEndTime()){
	    			  cueIndex++;
	    			  return cues.get(cueIndex);
	    		  }
	    	}
	    }else if(cue.getEndTime() < time)
	    {
	    	 while(cueIndex<cues.size()-1){
	    		  cueIndex++;
	    		  cue= cues.get(cueIndex);
	    		  if(cue.getEndTime()>=time){
	    			  return cue;
	    		  }
	    	}
	    }
	    return cue;
	   }
	   catch(NullPointerException e)
	   {
		   throw e;
	   }
   }
   
	/**
	 * Receives each cue's text to display, and null to clear it; it is called on the render
	 * thread.
	 */
	public interface TextListener
	{
	   public void showText(String text);
	}
}
