// Stand-in for the native URL-signing module (not available): initialisation is accepted and
// GetUrl gives the URL back unsigned.
package com.belravex.security;

import android.content.Context;

public class Security {
	public static int ALG_MOGUV_CDN = 1;
	private static final Security instance = new Security();

	public static Security GetInstance() {
		return instance;
	}

	public void InitModule(Context context, int mode) {
	}

	public void SetUserID(String userId) {
	}

	public String GetUrl(String url, int alg) {
		return url;
	}
}
