package com.belravex.proxy.hls;

import com.belravex.util.LogUtil;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Every check is handed to the platform default trust manager. If none is found,
 * every check throws CertificateException and no issuers are accepted.
 */
class PlatformTrustManager implements X509TrustManager {

    PlatformTrustManager(HttpStreamProxy httpStreamProxy) {
    	proxy = httpStreamProxy;
    	platformTrustManager = findPlatformTrustManager();
	}

	// The system's default trust manager, which performs the actual certificate checks
	private static X509TrustManager findPlatformTrustManager() {
		// A null KeyStore makes the factory use the system default CA store. This returns the
		// first X509 manager, or null if there is none or on any error.
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
    
    public X509Certificate[] getAcceptedIssuers() {
        if (platformTrustManager == null) {
            return new X509Certificate[]{};
        }
        return platformTrustManager.getAcceptedIssuers();
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		LogUtil.debug(HttpStreamProxy.TAG, "checkClientTrusted");
		if (platformTrustManager == null) {
			throw new CertificateException("No trust manager available");
		}
		platformTrustManager.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		LogUtil.debug(HttpStreamProxy.TAG, "checkServerTrusted");
		if (platformTrustManager == null) {
			throw new CertificateException("No trust manager available");
		}
		platformTrustManager.checkServerTrusted(chain, authType);
    }

	/**
	 * Kept from the constructor; this class never reads it.
	 */
	final HttpStreamProxy proxy;

	private final X509TrustManager platformTrustManager;

}
