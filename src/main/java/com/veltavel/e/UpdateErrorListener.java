/*
 * Volley error callback for the upgrade request. It only logs a warning, so no update info is
 * stored and the check handler is never signalled.
 */
package com.veltavel.e;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.veltavel.util.Logger;

class UpdateErrorListener implements Response.ErrorListener{

    final UpdateManager owner;

    UpdateErrorListener(UpdateManager updateManager) {
        this.owner = updateManager;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.warn("UpdateManager", "get update data err.");
    }
}
