/*
 * Static device helpers: hardware and network addresses, app version and manifest metadata,
 * toasts, screen size class, date strings and hiding the navigation bar. The methods work
 * independently; only the MAC address is cached, in a static field.
 */
package com.veltavel.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

public class DeviceUtils {
	/**
	 * Reads eth0's address file and keeps the first 17 characters, upper-cased and without colons,
	 * which gives 12 hex digits. If the file can't be read, it asks the Wi-Fi service instead. A
	 * non-null result is served from the cache on later calls; a null result is looked up again.
	 */
	public static String getMacAddress(Context context) {
		if (cachedMacAddress != null) {
			return cachedMacAddress;
		}
		String macAddress = null;
		try {
			macAddress = readFileToString("/sys/class/net/eth0/address")
					.toUpperCase().substring(0, 17).replace(":", "");
		} catch (IOException e) {
			WifiManager wifiMan = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiMan == null ? null : wifiMan
					.getConnectionInfo();
			macAddress = wifiInfo == null ? null : wifiInfo.getMacAddress();
		}
		cachedMacAddress = macAddress;
		return macAddress;
	}

	private static String cachedMacAddress = null;

	/**
	 * Reads the whole file in 1024-char chunks until end of stream.
	 */
	public static String readFileToString(String path) throws IOException {
		StringBuffer buf = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new FileReader(path));
		char[] cbuf = new char[1024];
		int len;
		while (true) {
			len = reader.read(cbuf);
			if (len == -1) {
				break;
			}
			buf.append(String.valueOf(cbuf, 0, len));
		}
		reader.close();
		return buf.toString();
	}

	/**
	 * Returns "100" when the package can't be found.
	 */
	public static String getVersionCode(Context context) {
		String versionCode = "100";
		try {
			versionCode = Integer.toString(context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(System.err);
		}
		return versionCode;
	}

	/**
	 * Null when the context is null, the key is empty, the manifest has no metadata or the entry
	 * is missing.
	 */
	public static String getMetaDataString(Context context, String key) {
		String result = null;

		if (context != null && !TextUtils.isEmpty(key)) {
			try {
				PackageManager packageManager = context.getPackageManager();

				if (packageManager != null) {
					ApplicationInfo applicationInfo = packageManager
							.getApplicationInfo(context.getPackageName(),
									PackageManager.GET_META_DATA);

					if (applicationInfo != null) {
						if (applicationInfo.metaData != null) {
							result = applicationInfo.metaData.getString(key);
						}
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public static void showToastRes(int resString, Context context) {
		if (context != null) {
			Toast.makeText(context, context.getString(resString),
					Toast.LENGTH_SHORT).show();
		}
	}

	public static void showToast(String message, Context context) {
		if (context != null) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * True for the large and xlarge size classes.
	 */
	public static boolean isLargeScreen(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static String getCurrentDate() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return df.format(new Date(System.currentTimeMillis()));
	}

	/**
	 * Same yyyyMMddHHmm form that LookBackManager parses from program ids.
	 */
	public static String getCurrentDateTime() {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
		return df.format(new Date(System.currentTimeMillis()));
	}

	public static void hideSystemUi(final View target) {
		Logger.info("Utils", "Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
		// The hide-navigation flag needs ICE_CREAM_SANDWICH or later; older devices are left as
		// they are.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			target.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	/* 获取ip地址 */
	public static String getNetworkIp(Context context) {
		// Ethernet uses the first non-loopback IPv4 address of any interface. Wi-Fi uses the Wi-Fi
		// address and falls back to that interface scan when it is empty or 0.0.0.0. No network,
		// or any other type, returns 0.0.0.0.
		String ipAddr = "0.0.0.0";
		ConnectivityManager connectivityManager;
		NetworkInfo info;

		int type;

		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		info = connectivityManager.getActiveNetworkInfo();
		if (info == null) {
			Logger.error("Utils", "info is null");
		} else {
			type = info.getType();
			Logger.info("Utils", "net type is " + type);

			if (type == ConnectivityManager.TYPE_ETHERNET) {
				ipAddr = getLocalIpv4();
			} else if (type == ConnectivityManager.TYPE_WIFI) {
				ipAddr = getWifiIp(context);
				if (TextUtils.isEmpty(ipAddr) || "0.0.0.0".equals(ipAddr)) {
					ipAddr = getLocalIpv4();
					Logger.debug("Utils", "get wifi net false , use get Local ip");
				}
			} else {
				Logger.info("Utils", "UnKnow net type " + type);
			}
		}

		return ipAddr;
	}

	// 取得本地IP
	private static String getLocalIpv4() {
		String ipAddr = "0.0.0.0";
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enIpAddr = intf
						.getInetAddresses(); enIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& inetAddress instanceof Inet4Address) {
						ipAddr = inetAddress.getHostAddress().toString();
						return ipAddr;
					}
				}
			}
		} catch (SocketException ex) {
			Logger.error("WifiPreference IpAddress", ex.toString());
		}
		return ipAddr;
	}

	// 取得wifi下IP
	private static String getWifiIp(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();

		// The int holds the lowest byte first: 0x0100A8C0 becomes C0 A8 00 01, that is
		// 192.168.0.1.
		byte[] addressBytes = { (byte) (0xff & ipAddress),
				(byte) (0xff & (ipAddress >> 8)),
				(byte) (0xff & (ipAddress >> 16)),
				(byte) (0xff & (ipAddress >> 24)) };
		InetAddress inetAddress = null;
		try {
			inetAddress = InetAddress.getByAddress(addressBytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inetAddress.getHostAddress();
	}

	public static String getDeviceModel() {
		String deviceModel = Build.MODEL;
		deviceModel = deviceModel.replace(" ", "");
		if (deviceModel == null || deviceModel.equalsIgnoreCase("<NULL>")) {
			deviceModel = "";
		}

		return deviceModel;
	}
}
