/*
 * Volley success callback for the upgrade request. It stores the parsed UpdateInfo, which may be
 * null, on the UpdateManager and then signals the manager's check handler to evaluate it.
 */
package com.veltavel.e;

import com.android.volley.Response;

class UpdateDataListener implements Response.Listener<String>{

    final UpdateManager owner;

    UpdateDataListener(UpdateManager updateManager) {
        this.owner = updateManager;
    }

    @Override
    public void onResponse(String data) {
        owner.updateInfo = UpdateInfo.parse(data);
        owner.checkHandler.sendEmptyMessage(0);
    }
}
