/*
 * Completes startService once the binding connects: it wraps the binder as IP2PService, links
 * DeathHandler, passes the current library folder, and restarts any channel that was running with
 * its callback.
 */
package com.dranorix.peertopeer.p2p;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dranorix.peertopeer.service.IP2PService;
import com.dranorix.peertopeer.service.P2PJni;

/**
 * P2P 服务连接
 */
class ServiceConnectionImpl implements ServiceConnection {
    final P2PClient client;

    ServiceConnectionImpl(P2PClient client) {
        this.client = client;
    }

    public void onServiceConnected(ComponentName name, IBinder binder) {
        Log.i("P2PClient", " p2p service onServiceConnected");
        client.service = IP2PService.Stub.asInterface(binder);

        try {
            client.service.asBinder().linkToDeath(client.deathRecipient, 0);
            client.service.setLibraryFolder(P2PJni.getLibFolder());
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Both are set only by the non-empty branch of startP2P, so after a restart that follows a
        // service death, this replays the last channel to the new service.
        if (client.channelCode != null && client.callback != null) {
            Log.i("P2PClient", "restart p2p channel after service being connected");
            client.startP2P(client.channelCode, client.callback);
        }
    }

    public void onServiceDisconnected(ComponentName name) {
        Log.d("P2PClient", "P2PService is disconnected");
    }
}
