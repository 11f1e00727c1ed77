/*
 * Downloads the update package named by an UpdateInfo into the app's files directory on its own
 * thread and reports through a Handler. Bytes go to a .tmp file that is renamed to .apk only after
 * the stream ends, so an .apk of that name comes only from a finished download. Messages use what
 * 0 for progress, with a DownloadProgress object, 1 for failure and 2 for success; the handler
 * decides what follows.
 */
package com.veltavel.e;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.veltavel.util.Logger;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

public class ApkDownloader extends Thread {

	private UpdateInfo info;
	private Context context;
	private Handler handler;
	private boolean cancelled;
	
	public ApkDownloader(Context context, UpdateInfo info, Handler handler) {
		this.context = context;
		this.info = info;
		this.handler = handler;
		this.cancelled = false;
	}
	
	@Override
	@SuppressLint("WorldReadableFiles")
	public void run() {
		OutputStream os = null;
		InputStream is = null;
		try {
			String apkFileName = info.getName() + ".apk";
			String tmpFileName = info.getName() + ".tmp";
			String apkFileUrl = context.getFilesDir() + File.separator + apkFileName;
			String tmpFileUrl = context.getFilesDir() + File.separator + tmpFileName;
			
			File apkFile = new File(apkFileUrl);
			File tmpFile = new File(tmpFileUrl);
			
			// openFileOutput writes into the same files directory that tmpFileUrl points to, so
			// the rename below finds the file.
			os = context.openFileOutput(tmpFileName, Context.MODE_WORLD_READABLE);
			
			URL url = new URL(info.getDownloadUrl());
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.connect();
			is = urlConnection.getInputStream();
			int contentLength = urlConnection.getContentLength();
			
			int totalReadLength = 0;
			int readCount = 0;
			
			DecimalFormat decimalFormat = new DecimalFormat("0.00");
			// Example: a contentLength of 5,242,880 bytes formats as 5.00MB.
			String size = decimalFormat.format(contentLength / 1024f / 1024f) + "MB";
			String progress = null;
			
			byte[] buffer = new byte[1024];
			while (true) {
				readCount = is.read(buffer);
				
				// Progress is sent after every read, including the final read that ends the loop.
				totalReadLength = totalReadLength + readCount;
				progress = decimalFormat.format(totalReadLength / 1024f / 1024f) + "MB";
				
				// percent is the share read so far times 100, truncated: 1,572,864 of 5,242,880
				// bytes gives 30.
				Message message = handler.obtainMessage(0, new DownloadProgress(progress, size, (int)((totalReadLength / (float) contentLength) * 100)));
				handler.sendMessage(message);
				
				if (readCount <= 0) {
					break;
				}
				os.write(buffer, 0, readCount);
				
				// When cancelled, the thread returns without renaming or sending a result message
				// and leaves the .tmp file; the finally block still closes both streams.
				if(this.cancelled) {
					return;
				}
			}
			// 2: success, 1: failed
			if (tmpFile.renameTo(apkFile)) {
				handler.sendEmptyMessage(2);
			} else {
				Logger.info("UpdateManager", "文件转换失败。");
				handler.sendEmptyMessage(1);
			}
		} catch (Exception e){
			Logger.info("UpdateManager", "下载文件异常");
			handler.sendEmptyMessage(1);
			e.printStackTrace();
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
			}
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * A progress snapshot carried as Message.obj. The sizes are preformatted megabyte strings and
	 * percent is a whole-number percentage.
	 */
	public static class DownloadProgress{
		private String downloaded;
		private String total;
		private int percent;
		

		private DownloadProgress(String downloaded, String total, int percent){
			this.downloaded = downloaded;
			this.total = total;
			this.percent = percent;
		}
		
		public String getDownloaded() {
			return downloaded;
		}
		public String getTotal() {
			return total;
		}
		public int getPercent() {
			return percent;
		}
	}
}
