/*
 * Handles the death of the P2P service's binder: it unlinks itself and clears the client's service
 * and receiver, then either reports the stop or rebinds. A death after shutdown has set stopped
 * reaches onStopped; otherwise the service is started again unless the device was blacklisted.
 */
package com.dranorix.peertopeer.p2p;

import android.os.IBinder;
import android.util.Log;

class DeathHandler implements IBinder.DeathRecipient {
    final P2PClient client;

    DeathHandler(P2PClient client) {
        this.client = client;
    }

    public void binderDied() {
        if (client.service != null) {
            try {
                client.service.asBinder().unlinkToDeath(client.deathRecipient, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            client.service = null;
        }

        // Taken under the client's lock, as in startService and shutdown, so the receiver is
        // unregistered only once.
        synchronized (client.lock) {
            if (client.receiver != null) {
                client.appContext.unregisterReceiver(client.receiver);
                client.receiver = null;
            }
        }

        if (client.stopped) {
            if (client.callback != null) {
                client.callback.onStopped();
            }
        } else {
            Log.e("P2PClient", "Service is died for exception, try to restart service");
            if (!client.blacklisted) {
                client.startService();
            }
        }
    }
}
