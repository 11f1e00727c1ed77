/*
 * Background thread that, when PlayerConfig.enabled is set, starts the local HTTP agent on
 * PlayerConfig.agentPort unless HttpAgentManager reports it already running.
 */
package com.belravex.player;

import com.belravex.proxy.HttpAgentManager;
import com.belravex.util.LogUtil;

 class AgentThread extends Thread{	
	 
	 static final String LOG_TAG  = "agent";

	 AgentThread(String threadName){
		super(threadName);
	 }
	 
	 public void run(){
		if(PlayerConfig.enabled){
			LogUtil.info(LOG_TAG, "server not start background & use local agent");
			boolean bAgent = HttpAgentManager.getInstance().isRunning();
			if(!bAgent){
				LogUtil.info(LOG_TAG,"Agent start");
				HttpAgentManager.getInstance().start(PlayerConfig.agentPort);
			}			
		}		
	}
}
