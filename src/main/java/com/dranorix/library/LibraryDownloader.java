/*
 * Checks a server for a newer build of a native library, then downloads, verifies and unpacks it
 * into place on a background thread. fetchLibraryInfo fetches JSON from the check URL, and
 * parseLibraryInfo picks the entry that matches the device ABI and FPU. A size of 0 marks that no
 * install is needed. startUpdate launches one UpdateThread, which calls downloadFile,
 * extractLibrary and replaceDirectory in turn. The volatile cancelled flag, set by cancel, is
 * polled by the download and zip loops so that work stops early when cancelled from another
 * thread.
 */
package com.dranorix.library;

import android.util.Log;

import com.belravex.dynamic.Md5Util;
import com.dranorix.library.CpuInfo.Features;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.ZipFile;
import org.json.JSONArray;
import org.json.JSONObject;

public class LibraryDownloader {
	final LibraryManager.LibraryUpdateListener listener;
	final LibraryConfig config;
	final LibraryManager manager;

	final String libPath;
	final String installDir;
	final String downloadDir;
	final Features cpuFeatures;

	volatile boolean cancelled = false;

	LibraryDownloader(LibraryConfig config,
			LibraryManager.LibraryUpdateListener listener, String libPath,
			String installDir, String downloadDir, Features cpuFeatures,
			LibraryManager manager) {
		this.config = config;
		this.listener = listener;

		this.libPath = libPath;
		this.installDir = installDir;
		this.downloadDir = downloadDir;
		this.cpuFeatures = cpuFeatures;

		this.manager = manager;

	}

	/**
	 * True only when the server offers a compatible build newer than what is installed, because
	 * fetchLibraryInfo zeroes size otherwise.
	 */
	static boolean isUpdateAvailable(LibraryConfig config,
			LibraryManager manager, String libPath, String installDir,
			Features cpuFeatures) {
		boolean available = false;

		LibraryInfo info = LibraryDownloader.fetchLibraryInfo(config, manager,
				libPath, installDir, cpuFeatures);
		if ((info != null) && (info.size != 0)) {
			available = true;
		}

		return available;
	}

	static LibraryInfo fetchLibraryInfo(LibraryConfig config,
			LibraryManager manager, String libPath, String installDir,
			Features cpuFeatures) {
		LibraryInfo updateinfo = null;

		String checkUrl = config.getUpdateCheckUrl();
		// The compatibility level is appended as text, so a check URL ending "?c=" with level 3
		// requests "?c=3".
		checkUrl += config.getCompatible();

		String jsonStr = FileUtils.fetchText(checkUrl);
		if (jsonStr == null) {
			Log.i("LibraryDownloader", "Fail to get library info");
			return updateinfo;
		}

		updateinfo = LibraryDownloader.parseLibraryInfo(jsonStr, cpuFeatures);
		if (updateinfo == null) {
			Log.i("LibraryDownloader", "Fail to parse library info" + jsonStr);
			return updateinfo;
		}

		Log.i("LibraryDownloader", "Online library " + config.getLibraryTag()
				+ " info: ver = " + updateinfo.version + ", vername = "
				+ updateinfo.versionName + ", compatible = "
				+ updateinfo.compatible);

		// Size 0, rather than null, tells callers the check worked but nothing should be
		// installed; null is kept for fetch or parse failure.
		if (!isCompatible(updateinfo, config)) {
			updateinfo.size = 0;
			return updateinfo;
		}

		if (hasSufficientVersion(updateinfo, config, manager, libPath,
				installDir, cpuFeatures)) {
			updateinfo.size = 0;
			return updateinfo;
		}

		return updateinfo;
	}

	/**
	 * Only the first call starts a thread; later calls just clear cancelled, which lets a running
	 * update carry on after a cancel.
	 */
	synchronized void startUpdate() {
		cancelled = false;

		if (!started) {
			started = true;

			UpdateThread updater = new UpdateThread(this);
			updater.start();
		}
	}

	/**
	 * Moves the existing destination aside under dst plus the current milliseconds, deletes its
	 * direct children and then the folder, and finally renames src into dst. A non-empty subfolder
	 * in the old destination fails its delete, and the method returns false.
	 */
	final boolean replaceDirectory(String src, String dst) {
		File dstdir = new File(dst);
		if (dstdir.exists()) {
			String tmp = dst + System.currentTimeMillis();

			boolean success = dstdir.renameTo(new File(tmp));
			if (!success)
				return false;

			dstdir = new File(tmp);
			if (dstdir.isDirectory()) {
				File[] children = dstdir.listFiles();
				for (File child : children) {
					success = child.delete();
					if (!success)
						return false;
				}
			}

			success = dstdir.delete();
			if (!success)
				return false;

			dstdir = new File(dst);
		}

		File srcFile = new File(src);
		boolean success = srcFile.renameTo(dstdir);
		return success;
	}

	/**
	 * Empties only the top-level files of path and creates it if absent; returns false if any
	 * delete or mkdirs fails.
	 */
	private boolean prepareDirectory(String path) {
		File dir = new File(path);
		if (dir.exists()) {
			File[] files = dir.listFiles();
			for (File localfile : files) {
				if (localfile.isFile()) {
					if (!localfile.delete())
						return false;
				}
			}
		}

		if (!dir.exists()) {
			if (!dir.mkdirs())
				return false;
		}

		return true;
	}

	public synchronized void cancel() {
		cancelled = true;
	}

	/**
	 * Clears any old extract folder, unpacks the zip into it, then deletes the zip; an unpack
	 * exception or a cancel returns false.
	 */
	final boolean extractLibrary(String localZipPath, String extractDir) {
		boolean result = false;

		File extractDirF = new File(extractDir);
		if (extractDirF.exists())
			FileUtils.deleteRecursively(extractDirF);

		if (prepareDirectory(extractDir)) {
			try
			{
			    unzipFolder(localZipPath, extractDir);
				new File(localZipPath).delete();	
			}
			catch(Exception e)
			{
				return result;
			}
			

			if (!cancelled) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Always starts from a fresh local file; a missing or zero content length aborts before any
	 * bytes are written.
	 */
	final boolean downloadFile(LibraryInfo info, String zipFilePath) {
		boolean result = false;
		InputStream input = null;
		OutputStream output = null;
		File localfile = null;
		
		localfile = new File(zipFilePath);
		if (localfile.exists())  {
			if (!localfile.delete()) {
				return result;
			}
		}
		
		try {
			localfile.createNewFile();
		}catch (IOException e) {
			e.printStackTrace();
			return result;
		}
		
		try {
			URL url = new URL(info.url);
			HttpURLConnection connection = null;
			
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(6000); // 6s
			input = connection.getInputStream();
			
			int totalSize = connection.getContentLength();
			if (totalSize <= 0) {
				Log.w("LibraryDownloader", "download file getContentLength 0, url = "
						+ info.url);
				return result;
			}
			
			output = new FileOutputStream(localfile);
			byte data[] = new byte[8092];
			int count = 0;
			int lastProgress = 0;
			int downloadedSize = 0;

			// Progress is reported only when the whole percent rises: with totalSize 200000, one
			// 8092-byte read is 4.046%, reported as 4.
			while (!cancelled
					&& ((count = input.read(data)) != -1)) {
				downloadedSize += count;
				float progress = (float)downloadedSize / totalSize;
				if ((int)(progress * 100) > lastProgress) {
					lastProgress = (int)(progress * 100);
					listener.onLibraryUpdateProgress(lastProgress);
				}
				
				output.write(data, 0, count);
			}

			// A cancelled download skips the MD5 check and leaves result false, so callers treat
			// it as cancelled or failed.
			if (!cancelled) {
				result = FileUtils.verifyMd5(info.md5, zipFilePath);
				if (!result)
					return result;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return result;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
		
		return result;
	}

	/**
	 * Server-side description of one downloadable build; size doubles as the install-needed flag.
	 */
	static class LibraryInfo {
		public String url;
		public String md5;
		public int size;
		public int version;
		public int compatible;
		public String versionName; // 用于显示的版本号
	}

	/**
	 * Set once by startUpdate and never cleared, so this downloader runs at most one UpdateThread.
	 */
	private boolean started = false;

	/**
	 * Requires verno, verinfo and libs; returns null when any of them is missing, holds the text
	 * "null", or fails to parse.
	 */
	private static LibraryInfo parseLibraryInfo(String jsonText, Features features) {
		LibraryInfo info = null;

		try {
			JSONObject json = new JSONObject(jsonText);
			if (!json.has("verno")) {
				return null;
			}
			if (json.getString("verno") == null
					|| json.getString("verno").equals("null")) {
				return null;
			}
			int version = Integer.parseInt(json.getString("verno"));
			if (!json.has("verinfo")) {
				return null;
			}
			if (json.getString("verinfo") == null
					|| json.getString("verinfo").equals("null")) {
				return null;
			}
			String versionName = json.getString("verinfo");

			// get the url and md5 info;
			if (!json.has("libs")) {
				return null;
			}
			JSONObject libs = json.getJSONObject("libs");

			// Prefers the primary ABI key and falls back to the secondary one.
			String abiname = null;
			if (libs.has(features.abi)) {
				abiname = features.abi;
			} else if (libs.has(features.abi2)) {
				abiname = features.abi2;
			}

			if (abiname == null) {
				return null;
			}

			JSONArray json_array = libs.getJSONArray(abiname);
			if (json_array.length() <= 0) {
				return null;
			}

			JSONObject json_obj = null;

			// NEON devices take the first entry whose fpu is "neon". When none matches, or the
			// device lacks NEON, the first "none" entry is used.
			if (features.hasNeon) {
				for (int i = 0; i < json_array.length(); ++i) {
					json_obj = json_array.getJSONObject(i);
					if (json_obj.has("fpu") && "neon".equalsIgnoreCase(json_obj.getString("fpu"))) {
						break;
					}

					json_obj = null;
				}
			}

			if (json_obj == null) {
				for (int i = 0; i < json_array.length(); ++i) {
					json_obj = json_array.getJSONObject(i);
					if (json_obj.has("fpu") && "none".equalsIgnoreCase(json_obj.getString("fpu"))) {
						break;
					}

					json_obj = null;
				}
			}

			if (json_obj == null) {
				return null;
			}

			// A zero size is treated as no usable build.
			int isize = json_obj.getInt("size");
			if (isize == 0) {
				return null;
			}

			info = new LibraryInfo();
			info.url = json_obj.getString("url");
			info.md5 = json_obj.getString("md5");
			info.size = isize;
			info.version = version;
			info.versionName = versionName;

			// If compatible fails to parse, the exception leaves info returned with compatible 0.
			if (json.has("compatible")) {
				info.compatible = Integer
						.parseInt(json.getString("compatible"));
			} else {
				// 兼容旧版本服务器
				info.compatible = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return info;
	}

	/**
	 * The current version is the base version from installDir when fallback is allowed and all
	 * files exist. It is raised to the stored version when libPath is complete, and stays -1 with
	 * neither. Example: base 5, stored 7 and remote 7 mean the install is up to date.
	 */
	private static boolean hasSufficientVersion(LibraryInfo dstinfo,
			LibraryConfig config, LibraryManager manager, String libPath,
			String installDir, Features cpuFeatures) {
		int version = -1;

		// 加入base library 的版本号
		if (LibraryManager.allowFallbackPath
				&& LibraryManager.hasAllLibFiles(config, installDir)) {
			version = config.getInitSdkVersionInt();
		}

		if (LibraryManager.hasAllLibFiles(config, libPath)) {
			int curversion = manager.getStoredVersion(config.getLibraryTag());
			if (curversion > version)
				version = curversion;
		}

		Log.i("LibraryDownloader", "Current version is " + version);

		return (version >= dstinfo.version) ? true : false;
	}

	private static boolean isCompatible(LibraryInfo dstinfo,
			LibraryConfig config) {
		// Requires an exact match, so a higher server level is also rejected.
		if (dstinfo.compatible == config.getCompatible()) {
			return true;
		}

		return false;
	}

	/**
	 * Deletes an existing zip whose MD5 differs from the server's; if hashing fails, the file is
	 * kept.
	 */
	boolean deleteIfChecksumMismatch(String localZipPath, LibraryInfo info) {
		File localfile = new File(localZipPath);
		if (localfile.exists()) {
			String cmd5 = null;
			try {
				cmd5 = Md5Util.md5OfFile(localfile);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (cmd5 != null && !info.md5.equalsIgnoreCase(cmd5)) {
				localfile.delete();
			}
		}

		return false;
	}

	/**
	 * Fallback unpacker that writes each file entry under its base name only, so "a/b/lib.so"
	 * becomes targetDir/lib.so and same-named entries overwrite each other. A cancel stops work
	 * between or within entries.
	 */
	public void extractZip(String zipFile, String targetDir) throws Exception {
		ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFile));
		ZipEntry zipEntry = null;
		String szName = "";

		try {
			while ((zipEntry = inZip.getNextEntry()) != null && !cancelled) {
				szName = zipEntry.getName();
				if (!zipEntry.isDirectory()) {
					if (szName.lastIndexOf('/') != -1)
						szName = szName.substring(szName.lastIndexOf('/') + 1);

					File file = new File(targetDir + File.separator + szName);
					file.createNewFile();
					FileOutputStream out = new FileOutputStream(file);
					int len;
					byte[] buffer = new byte[1024];
					try {
						while (((len = inZip.read(buffer)) != -1) && !cancelled) {
							out.write(buffer, 0, len);
							out.flush();
						}
					} finally {
						out.close();
					}
				}
			}
		} finally {
			inZip.close();
		}
	}

	/**
	 * 解压缩功能. 解压指定的zip文件到指定目录下面
	 * 
	 * @param zipFileString
	 *            待解压缩的zip文件名
	 * @param outPathString
	 *            指定目录
	 */
	public void unzipFolder(String zipFileString, String outPathString)
			throws Exception {
		// Tries zip4j first; any exception, including an invalid zip, falls through to extractZip
		// on the same file.
		Log.i("LibraryDownloader", "UnZipFolder start");
		try {
			ZipFile zipFile = new ZipFile(zipFileString);
			if (!zipFile.isValidZipFile()) {
				throw new Exception("zipFile is invalid");
			}

			File outPathFile = new File(outPathString);
			if (outPathFile.isDirectory() && !outPathFile.exists()) {
				outPathFile.mkdir();
			}
			zipFile.extractAll(outPathString);
		} catch (Exception e) {
			// 源文件可能不是zip格式文件
			extractZip(zipFileString, outPathString);
		}

		Log.i("LibraryDownloader", "UnZipFolder end");
	}
}
