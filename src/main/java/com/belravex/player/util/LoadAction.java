/*
 * Load timeout watchdog: the constructor starts a LoadThread that checks every 500 ms whether an
 * armed deadline has passed and then calls the LoadTimeoutListener once. startLoad arms the
 * deadline, pauseTimeout disarms it, and release also ends the thread's loop and drops the
 * listener.
 */
package com.belravex.player.util;

import com.belravex.util.LogUtil;

public class LoadAction {

	public	static long	defaultTimeout = 45;
	public  static  long    maxTimeout=60;

	private LoadTimeoutListener timeoutListener = null;
	private LoadThread loadThread= null;
	public int loadCount = 0;
	
	public LoadAction(LoadTimeoutListener listener){
		timeoutListener = listener;
		loadThread = new LoadThread();
		loadThread.start();
	}
	
	public void pauseTimeout(){
		
		loadThread.disarm();
	}
	
	public void release(){
		
		loadThread.disarm();
		loadThread.terminate();
		timeoutListener = null;
	}
	
	public void startLoad(long waitTimeout){
		
		LogUtil.info("LoadAction","startLoad time:"+waitTimeout);
		// The wait is added to System.currentTimeMillis, so it is in milliseconds, and arming
		// again replaces any earlier deadline; startLoad(45000) at time T fires at the first check
		// after T+45000, up to about 500 ms later.
		loadThread.arm(System.currentTimeMillis()+waitTimeout);
		
	}
	

	private class LoadThread extends Thread{
		
		/**
		 * volatile so terminate is seen without the lock; the loop ends within one 500 ms sleep.
		 */
		private volatile boolean stopped ;
	    private boolean timerArmed ;
	    private long deadline;
	    private Object lock ;
		
	    LoadThread(){
	    	
	    	stopped = false;
	    	timerArmed = false ;
	    	lock = new Object();
	    	super.setName("LoadAction_LoadThread");
	    }
	    
	    public void terminate() {
			stopped = true;
		}
	    
	    public void arm(long deadlineTime){
			synchronized (lock) {
				timerArmed = true;
				deadline  = deadlineTime;
			}
	    }
	        
	    public void disarm(){
	    		
			synchronized (lock) {
				timerArmed = false;
				deadline = -1;
			}
	    }
	    
		@Override
		public void run() {
			
			while (!stopped) {
				synchronized (lock) {
					// The callback runs on this thread while holding lock, so startLoad or
					// pauseTimeout from another thread waits until it returns.
					if (timerArmed && System.currentTimeMillis() > deadline) {
						LogUtil.info("LoadAction", "LoadThread"+"  --------------- timeOut");
						if (timeoutListener != null) {
							timeoutListener.loadTimeoutCallback();
						}
						// Cleared after firing so each arm produces at most one callback.
						timerArmed=false;
					}
				}

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				
					e.printStackTrace();
				}
			}
		}
	};
	
	public interface LoadTimeoutListener{
		
		public void loadTimeoutCallback();

	}

}
