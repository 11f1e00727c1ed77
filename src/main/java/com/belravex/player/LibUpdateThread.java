/*
 * Checks on its own thread whether the ffplay library needs updating and stores the answer in
 * PlayerManager.libNeedsUpdate.
 */
package com.belravex.player;

import com.belravex.libs.FfplayLibManager;

class LibUpdateThread extends Thread {

	public void run() {
		PlayerManager.libNeedsUpdate = FfplayLibManager.getInstance(PlayerManager.context).checkLibraryNeedUpdate();
	}
}
